package fr.talraria.acemymusic.coeur

/**
 * Une personne créditée : son [nom] et, quand il est connu, son identifiant
 * MusicBrainz [mbid].
 */
data class Personne(val nom: String, val mbid: String?)
