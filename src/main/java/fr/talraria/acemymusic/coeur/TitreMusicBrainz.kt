package fr.talraria.acemymusic.coeur

/**
 * Enregistrement MusicBrainz : un titre + son identifiant (MBID), sans l'artiste.
 */
data class TitreMusicBrainz(val titre: String, val mbid: String)
