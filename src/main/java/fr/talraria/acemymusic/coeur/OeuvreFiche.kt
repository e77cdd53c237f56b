package fr.talraria.acemymusic.coeur

/** Fiche d'une œuvre MusicBrainz. */
data class OeuvreFiche(
    val mbid: String,
    val titre: String,
)
