package fr.talraria.acemymusic.coeur

/** Données d'un album MusicBrainz. */
data class AlbumMusicBrainz(
    val releaseId: String,
    val releaseGroupId: String,
    val titre: String,
    val artiste: String,
    val artisteIds: List<String>,
    val types: List<String>,
    val pistes: List<PisteAlbum>,
    val statut: String? = null,
    val date: String? = null
)
