package fr.talraria.acemymusic.coeur

/**
 * Mesure de [Volume.analyser] : la sonie intégrée ([lufs]), le gain pour atteindre la cible
 * ([gainDb]) et la crête d'échantillon (1.0 = pleine échelle).
 */
data class ResultatVolume(val lufs: Double, val gainDb: Double, val crete: Double)
