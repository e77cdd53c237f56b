package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.CaleTempo
import kotlinx.coroutines.delay

/**
 * Ramène la vitesse de lecture par paliers selon la courbe de retour de [CaleTempo],
 * puis signale la fin de la cale ; s'interrompt si l'on n'est plus sur ma Radio.
 */
internal suspend fun ramenerVitesse(radio: FonduMaRadio, depart: Double) {
    // Already at normal speed, so there is no curve to play, only the end signal.
    if (depart == 1.0) {
        radio.surEnchainementCale(null)
        return
    }
    for ((_, v) in CaleTempo.courbeRetour(depart)) {
        // Leaving ma Radio mid-curve returns without signalling the end of the cale.
        if (!radio.maRadio()) return
        radio.principal.setPlaybackSpeed(v.toFloat())
        // Each step of the curve holds for 250 ms.
        delay(250L)
    }
    radio.surEnchainementCale(null)
}
