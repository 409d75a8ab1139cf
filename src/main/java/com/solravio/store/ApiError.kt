package com.solravio.store

import java.io.IOException

/** Erreur normalisée d'un appel API : code HTTP + identifiant d'erreur du serveur. */
class ApiError(val status: Int, val code: String, message: String) : IOException(message)
