package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Filtres automatiques du mode Ma radio.
 */
@Serializable
data class FiltresMaRadio(
    /** Écarter les titres non reconnus. */
    val nonReconnus: Boolean = false,
    /** Borne de durée haute, en minutes (null : pas de borne). */
    val dureeMaxMin: Int? = null,
    /** Borne de durée basse, en secondes (null : pas de borne). */
    val dureeMinS: Int? = null,
    /** Écarter les doublons. */
    val doublons: Boolean = false,
    /** Écarter les titres suspects. */
    val suspects: Boolean = false,
    /** Écarter les versions alternatives. */
    val versions: Boolean = false,
    /** Inclure les morceaux longs. */
    val inclureLongs: Boolean = false
) {
    /** Vrai si au moins un filtre peut écarter quelque chose : ne pas inclure les longs en est un. */
    val actif: Boolean get() =
        !inclureLongs || nonReconnus || dureeMaxMin != null || dureeMinS != null || doublons || suspects ||
            versions
}
