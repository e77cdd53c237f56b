package fr.talraria.acemymusic.coeur

/** Une diffusion, telle qu'affichée dans l'historique. */
data class DiffusionHistorique(
    val debut: Long,
    val fin: Long?,
    val ecoute: Double?,
    val issue: String,
    val passe: Boolean,
    val entier: Boolean,
    val origine: String,
    val artiste: String,
    val titre: String,
    val album: String,
    val fichier: String,
)
