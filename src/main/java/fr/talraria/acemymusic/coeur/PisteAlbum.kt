package fr.talraria.acemymusic.coeur

/** Une piste d'un album. */
data class PisteAlbum(
    val disque: Int,
    val position: Int,
    val titre: String,
    val artiste: String,
    val artisteIds: List<String>,
    val recordingId: String,
    val releaseTrackId: String,
    val dureeMs: Long?,       // null si inconnue
)
