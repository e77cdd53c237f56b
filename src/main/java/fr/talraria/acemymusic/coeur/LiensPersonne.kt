package fr.talraria.acemymusic.coeur

/** Liens MusicBrainz d'une personne créditée : son nom, son MBID, son rôle et d'autres titres où elle
 *  apparaît. */
data class LiensPersonne(val nom: String, val mbid: String, val role: String, val autres: List<TitreMusicBrainz>)
