package fr.talraria.acemymusic.lecture

import androidx.media3.common.Player
import fr.talraria.acemymusic.coeur.Minuterie
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * La minuterie de sommeil : temporisée (attente puis fondu du volume) ou en fin de morceau.
 * Son état partagé vit dans EtatLecture.minuterie.
 */
class MinuterieLecture(private val svc: LectureService) {

    // Tâche de décompte en cours, et fondu en cours.
    private var tache: Job? = null
    private var fondu = false

    /** Vrai pendant un fondu de la minuterie, ou quand elle attend la fin du morceau. */
    val bloqueFondu: Boolean
        get() = fondu || EtatLecture.minuterie.value == Minuterie.Etat.FinDuMorceau

    /** Pose (ou annule, si Aucune) la minuterie. L'état est publié d'abord, le lecteur suit. */
    fun definir(e: Minuterie.Etat) {
        // Any previous timer is cleared first. The state passes through Aucune before e is
        // published, and the gain is reapplied if a fade had lowered it.
        annuler()
        EtatLecture.minuterie.value = e
        when (e) {
            Minuterie.Etat.Aucune -> Unit
            // Temporisée : une tâche compte puis fond le volume.
            is Minuterie.Etat.Dans -> tache = svc.scope.launch { compter(e) }
            // Fin du morceau : pause après le morceau en cours.
            Minuterie.Etat.FinDuMorceau -> svc.player.pauseAtEndOfMediaItems = true
        }
    }

    /** Annule la minuterie. Réapplique le gain si un fondu l'avait baissé. */
    fun annuler() {
        tache?.cancel()
        tache = null
        svc.player.pauseAtEndOfMediaItems = false
        EtatLecture.minuterie.value = Minuterie.Etat.Aucune
        if (fondu) svc.fondu.appliquerGain()
        fondu = false
    }

    private suspend fun compter(e: Minuterie.Etat.Dans) {
        // Attente par paliers (30 s au plus) jusqu'à la zone de fondu (15 dernières secondes),
        // puis fondu du volume par pas de 250 ms.
        while (true) {
            // Remaining time is re-read on every pass, so it follows the clock rather than summing
            // delays.
            val restant = Minuterie.restantMs(e, svc.maintenantMs())
            if (restant <= 0) break
            if (restant > 15_000L) {
                // Example: with 100 s left it waits 30 s, and with 40 s left it waits 25 s,
                // landing exactly at 15 s.
                delay(minOf(restant - 15_000L, PAS_ATTENTE_MS)) // palier
            } else {
                fondu = true
                // Volume is recomputed every 250 ms, about 60 steps over the last 15 s.
                svc.player.volume = Minuterie.facteur(restant)
                delay(PAS_FONDU_MS)
            }
        }
        // Reached only when the time is up. The gain is reapplied after the pause, so the next
        // play starts at normal volume.
        JournalEnchainements.minuterie()
        svc.player.pause()
        fondu = false
        svc.fondu.appliquerGain()
        EtatLecture.minuterie.value = Minuterie.Etat.Aucune
    }

    /** Pause du lecteur : en fin de morceau, la trace est notée ; une minuterie « fin du morceau »
     *  a alors fait son office et s'efface. */
    fun surPause(raison: Int) {
        // Logged on every end-of-item pause, even without a FinDuMorceau timer.
        if (raison == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) JournalEnchainements.minuterie()
        if (raison == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
            && EtatLecture.minuterie.value == Minuterie.Etat.FinDuMorceau
        ) {
            annuler()
        }
    }

    /** Arrêt du lecteur : la minuterie en cours est annulée. */
    fun surArret() {
        // Without a timer, annuler would still reset pauseAtEndOfMediaItems and republish Aucune.
        if (EtatLecture.minuterie.value != Minuterie.Etat.Aucune) annuler()
    }

    private companion object {
        // Pas d'attente avant la zone de fondu, et pas du fondu.
        const val PAS_ATTENTE_MS = 30_000L
        const val PAS_FONDU_MS = 250L
    }
}
