package fr.talraria.acemymusic.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * État du « garder l'écran allumé ».
 */

object EcranAllumeEtat {
    /**
     * Starts false; setting an unchanged value emits nothing to collectors.
     */
    val actif = MutableStateFlow(false)
}
