package fr.talraria.acemymusic.lecture

/** Un PCM mono et sa cadence d'échantillonnage. */
class PcmMono(
    /** Les échantillons. */
    val mono: ShortArray,
    /** La cadence d'échantillonnage, en Hz. */
    val frequence: Int,
)
