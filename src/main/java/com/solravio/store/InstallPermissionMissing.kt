/*
 * Thrown by StoreEngine.installRelease when Android does not allow this app to install packages.
 */
package com.solravio.store

class InstallPermissionMissing : Exception("Autorisation d'installer des applications requise.")
