/*
 * Defines the three transition styles between tracks, each pairing a short display label with a
 * one-sentence explanation of how that style shapes the crossfade.
 */
package fr.talraria.acemymusic.coeur

/** Style d'enchaînement entre morceaux, avec son libellé et son explication. */
enum class StyleEnchainement(val libelle: String, val explication: String) {
    /**
     * Entries get ordinals 0, 1 and 2 in declaration order, so reordering them changes ordinal
     * values and enum comparisons.
     */
    SIMPLE("Simple", "Fondu de la durée choisie, à la fin de chaque morceau."),
    RADIO(
        "Radio",
        "Fondu posé sur l'outro et l'intro détectées, plus long entre morceaux calmes, " +
            "plus court entre morceaux énergiques ; volume égalisé.",
    ),
    DJ(
        "DJ",
        "Comme Radio, avec le tempo suivi, un fondu en mesures entières et les temps des " +
            "deux morceaux calés.",
    ),
}
