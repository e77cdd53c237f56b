package fr.talraria.acemymusic.coeur

/** Réponse inutilisable, avec sa raison. */
internal class Indisponible(raison: String) : Exception(raison)
