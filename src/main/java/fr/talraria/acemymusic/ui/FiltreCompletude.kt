package fr.talraria.acemymusic.ui

/** Filtre d'affichage des albums selon leur complétude. */
internal enum class FiltreCompletude(val libelle: String) {
    /**
     * Shows every album whatever its completeness; the label is what the user sees.
     */
    TOUS("Tous"),
    COMPLETS("Complets"),
    INCOMPLETS("Incomplets"),
}
