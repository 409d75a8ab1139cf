/*
 * Verification failure that, being an IOException, is caught by IOException handlers.
 */
package com.solravio.store

import java.io.IOException

open class VerificationError(message: String) : IOException(message)
