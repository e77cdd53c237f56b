package fr.talraria.acemymusic.lecture

/**
 * Une tranche de PCM 16 bits entrelacé, avec son nombre de canaux et sa cadence.
 */
class PcmSon(
    /** Les échantillons entrelacés. */
    val pcm: ShortArray,
    val canaux: Int,
    /** La cadence d'échantillonnage, en Hz. */
    val frequence: Int,
) {
    /** Le nombre de trames (un échantillon par canal). */
    val trames: Int
        get() = pcm.size / canaux

    /** La durée de la tranche, en millisecondes. */
    val dureeMs: Long
        get() = trames * 1000L / frequence
}
