package fr.talraria.acemymusic.coeur

/**
 * Pause automatique quand rien ne sortirait : volume à 0 ou Bluetooth coupé. Décisions pures,
 * exécutées par l'appelant.
 */
class PauseSansSon {

    sealed class Action {
        data object Rien : Action()

        /** Pause à faire dans [dansMs], avec sa raison. */
        data class Pause(val dansMs: Long, val raison: String) : Action()

        /** Reprise : la pause due au volume date de moins de [REPRISE_MAX_MS]. */
        data object Reprendre : Action()
    }

    private var pauseVolume: Long? = null

    /**
     * À chaque changement de volume.
     * @param coupe sortie coupée même si le niveau est au-dessus de 0.
     */
    fun volume(niveau: Int, coupe: Boolean, enLecture: Boolean, maintenant: Long): Action {
        // Son rétabli : reprise seulement si la pause due au volume est récente et que rien ne joue.
        if (niveau > 0 && !coupe) {
            // With no volume pause recorded, restoring the sound does nothing. Clearing it allows
            // at most one resume.
            val avant = pauseVolume ?: return Action.Rien
            pauseVolume = null
            // A resume is offered only if nothing plays and the pause is at most 30 minutes old.
            if (enLecture || maintenant - avant > REPRISE_MAX_MS) return Action.Rien
            return Action.Reprendre
        }
        // Volume à 0 : pause différée de ce qui joue.
        if (!enLecture) return Action.Rien
        // This does not record the pause; the caller must call pauseFaite once it has paused.
        return Action.Pause(DELAI_VOLUME_MS, RAISON_VOLUME)
    }

    /** Note l'heure de la pause faite sur le volume. */
    fun pauseFaite(maintenant: Long) {
        pauseVolume = maintenant
    }

    /** Une action de l'utilisateur annule toute reprise automatique. */
    fun utilisateur() {
        pauseVolume = null
    }

    /**
     * Pauses at once and records nothing, so returning Bluetooth never resumes playback.
     */
    fun bluetoothPerdu(enLecture: Boolean): Action =
        if (enLecture) Action.Pause(0, RAISON_BLUETOOTH) else Action.Rien

    companion object {
        /** Délai avant la pause quand le volume tombe à 0. */
        const val DELAI_VOLUME_MS = 2_000L

        /** Au-delà de ce délai après la pause, remonter le son ne relance plus la lecture. */
        const val REPRISE_MAX_MS = 30 * 60_000L

        const val RAISON_VOLUME =
            "Volume à 0 : lecture en pause, elle reprend quand vous remontez le son."
        const val RAISON_BLUETOOTH = "Bluetooth coupé : lecture en pause."
    }
}
