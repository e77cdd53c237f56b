package fr.talraria.acemymusic.coeur

/** Erreur métier sur les tags. */
class ErreurTags(message: String) : Exception(message)
