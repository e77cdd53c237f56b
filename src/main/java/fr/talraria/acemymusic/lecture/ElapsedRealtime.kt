package fr.talraria.acemymusic.lecture

import android.os.SystemClock

/**
 * Horloge : le temps écoulé depuis l'allumage de l'appareil, en millisecondes.
 */
internal object ElapsedRealtime : () -> Long {
    /**
     * Counts through deep sleep and ignores wall-clock changes, so measured intervals never jump.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
