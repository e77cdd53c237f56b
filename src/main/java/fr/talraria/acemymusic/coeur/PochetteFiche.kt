package fr.talraria.acemymusic.coeur

/**
 * Pochette d'une fiche : groupe de parutions MusicBrainz et adresse de
 * l'image. Pur.
 */
data class PochetteFiche(val mbidReleaseGroup: String, val url: String)
