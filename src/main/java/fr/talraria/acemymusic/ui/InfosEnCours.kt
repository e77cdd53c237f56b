package fr.talraria.acemymusic.ui

/** Morceau en cours de lecture. */
data class InfosEnCours(
    val artiste: String,
    val titre: String,
    val jaquette: String?,
    /** Identifiant du fichier indexé en cours de lecture, s'il y en a un. */
    val fichier: Long? = null,
    val nonEcrits: Boolean = false,
)
