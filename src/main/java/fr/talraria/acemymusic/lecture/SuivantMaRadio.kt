package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.SautsMaRadio
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class SuivantMaRadio(private val svc: LectureService) {
    private val sauts = SautsMaRadio()
    val enAttente: Int
        get() = sauts.enAttente
    private var sortie: Job? = null

    fun appui(source: String): Boolean {
        val p = svc.player
        if (!MaRadio.estMaRadio(p.currentMediaItem?.mediaId)) return false
        TracesSuivant.appui(source)
        // when no jump is armed, the queue is asked to fill now and fileCompletee resumes the
        // pending press
        val arme = sauts.appui(p.hasNextMediaItem())
        if (arme) sauter() else svc.maRadio.completerMaintenant()
        return true
    }

    private fun sauter() {
        // à répétition : on coupe la sortie déjà en cours et on saute tout de suite au lieu d'en empiler
        sortie?.let { if (it.isActive) { it.cancel(); sautNet(svc.fondu.planSaut().copy(monteeMs = 200)); return } }
        val plan = svc.fondu.planSaut()
        sortie = svc.scope.launch {
            TracesSuivant.etape("sortie en douceur")
            svc.fondu.sortieManuelle(plan.sortieMs)
            sautNet(plan)
        }
    }

    private fun sautNet(plan: SautsMaRadio.Companion.Saut) {
        svc.fondu.avantSaut(plan.monteeMs)
        TracesSuivant.etape("avant le saut")
        val p = svc.player
        val depart = plan.departEntrantMs
        // si le plan donne un départ pour l'entrant, on saute directement à cette position
        if (depart != null && p.hasNextMediaItem()) p.seekTo(p.nextMediaItemIndex, depart)
        else p.seekToNextMediaItem()
        TracesSuivant.etape("saut fait")
    }

    fun fileCompletee() {
        if (sauts.enAttente == 0) return
        // laisse d'abord passer ce qui attend sur le fil avant de relire hasNextMediaItem
        svc.scope.launch {
            yield()
            val p = svc.player
            // leaving MaRadio drops the pending presses
            if (!MaRadio.estMaRadio(p.currentMediaItem?.mediaId)) { sauts.oublier(); return@launch }
            // pending presses that can no longer be served are dropped once preparation has
            // stopped
            if (sauts.fileCompletee(p.hasNextMediaItem())) sauter()
            else if (!svc.maRadio.enPreparation) sauts.oublier()
        }
    }

    fun oublier() = sauts.oublier()
}
