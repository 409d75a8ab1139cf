package com.solravio.store

/** Etat d'une application face a la version installee. */
enum class AppState { NOT_INSTALLED, UP_TO_DATE, UPDATE_AVAILABLE }
