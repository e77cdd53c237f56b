package fr.talraria.acemymusic.coeur.decouvertes

/**
 * Sources de la découverte, avec leur libellé et leur site.
 */
enum class SourceDecouverte(val libelle: String, val site: String) {
    DOGMAZIC("Dogmazic", "https://www.dogmazic.net"),

    CCMIXTER("ccMixter", "https://ccmixter.org"),

    ARCHIVE("Internet Archive", "https://archive.org/details/netlabels");
}
