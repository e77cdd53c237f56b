package fr.talraria.acemymusic.coeur

/**
 * La priorité de l'écoute sur l'enrichissement : les travaux de fond
 * demandent ici combien de temps céder à la lecture.
 */
class PrioriteEcoute(
    private val horlogeMs: () -> Long,
    private val dormir: (Long) -> Unit,
) {
    @Volatile private var demandeLe = 0L
    @Volatile private var sonLe = 0L
    @Volatile private var enLecture = false

    /**
     * La station a été demandée : le compte repart de maintenant, le son n'est
     * pas encore entendu.
     */
    fun stationDemandee() {
        demandeLe = horlogeMs()
        sonLe = 0L
        enLecture = true
    }

    /**
     * Du son sort : seul le premier après une demande est daté.
     */
    fun sonEntendu() {
        if (demandeLe != 0L && sonLe == 0L) sonLe = horlogeMs()
        enLecture = true
    }

    fun lectureArretee() {
        enLecture = false
        demandeLe = 0L
        sonLe = 0L
    }

    /**
     * La pause à tenir avant un travail lourd :
     * — rien hors lecture ;
     * — PAUSE_MS après une demande, jusqu'à GRACE_MS après le premier son ou
     *   au plus DEMARRAGE_MAX_MS après la demande ;
     * — RALENTI_MS sinon.
     */
    fun delaiMs(): Long {
        if (!enLecture) return 0L
        val maintenant = horlogeMs()
        val demande = demandeLe
        return if (demande != 0L && maintenant < arretDuCompte(demande)) PAUSE_MS
        else RALENTI_MS
    }

    /**
     * Tient la place que la règle demande : des pauses tant que le démarrage
     * dure, puis un seul pas de RALENTI_MS. [arret] est interrogé entre deux
     * pas. Rend la durée écoulée.
     */
    fun ceder(arret: () -> Boolean = { false }): Long {
        val depuis = horlogeMs()
        while (!arret()) {
            val delai = delaiMs()
            if (delai == 0L) break
            dormir(delai)
            if (delai == RALENTI_MS) break
        }
        return horlogeMs() - depuis
    }

    /** L'échéance jusqu'à laquelle les pauses se tiennent. */
    private fun arretDuCompte(demande: Long): Long {
        val derniereLecture = sonLe
        return if (derniereLecture == 0L) demande + DEMARRAGE_MAX_MS
        else minOf(derniereLecture + GRACE_MS, demande + DEMARRAGE_MAX_MS)
    }

    companion object {
        /** Pause pendant le démarrage de la lecture. */
        const val PAUSE_MS = 500L

        /** Le pas du ralenti. */
        const val RALENTI_MS = 100L

        /** Le temps tenu après le premier son. */
        const val GRACE_MS = 10_000L

        /** Le plafond, mesuré à partir de la demande. */
        const val DEMARRAGE_MAX_MS = 60_000L
    }
}
