package fr.talraria.acemymusic.donnees.importation

/** Échec d'un service source d'importation, décrit par [message]. */
class ErreurSourceImport(message: String) : Exception(message)
