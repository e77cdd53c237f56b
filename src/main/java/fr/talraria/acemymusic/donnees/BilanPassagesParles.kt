package fr.talraria.acemymusic.donnees

/**
 * Bilan d'un passage de détection des passages parlés : titres décodés, dont
 * avec au moins un passage, décodages en échec, titres laissés à faire et
 * durée du passage.
 */
data class BilanPassagesParles(
    val detectes: Int = 0,
    val avecPassage: Int = 0,
    val enEchec: Int = 0,
    val resteAnalyser: Int = 0,
    val dureeMs: Long = 0L,
) {
    /** Titres examinés, échecs compris. */
    val examines: Int get() = detectes + enEchec
}
