package com.solravio.store

/** Erreur de confiance : liste absente, forgée ou obsolète. */
class TrustError(message: String) : VerificationError(message)
