package fr.talraria.acemymusic.lecture

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/** Ferme un appoint : court délai, fondu de son volume depuis [v0], puis arrêt de l'appoint. */
internal suspend fun finAppoint(radio: FonduMaRadio, player: ExoPlayer, v0: Float) {
    // Waits 150 ms, then scales volume from v0 over a 400 ms ramp.
    delay(150L)
    radio.rampe(400L) { player.volume = v0 * it }
    radio.arreterAppoint()
}
