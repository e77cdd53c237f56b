package fr.talraria.acemymusic.coeur

/** Réponse inutilisable, avec sa raison. */
private class Indisponible(raison: String) : Exception(raison)
