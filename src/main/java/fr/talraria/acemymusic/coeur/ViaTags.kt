package fr.talraria.acemymusic.coeur

/**
 * Voies de recherche des tags : par texte ou par empreinte.
 */
enum class ViaTags(val cle: String) {
    TEXTE("texte"),
    EMPREINTE("empreinte"),
}
