package fr.talraria.acemymusic.coeur

/** Description d'une image transférée, avec la clé du morceau associé. */
data class ImageTransfert(
    val id: String,
    val source: String,
    val cle: String?,
    val artiste: String = "",
    val titre: String = "",
    val url: String? = null,
    val type: String = "",
    val taille: Long = 0,
    val sha256: String = "",
    val le: Long = 0
)
