package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.RangementPropose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Propose de ranger le fichier en cours de lecture après [ATTENTE_MS] passées
 * sur le même morceau.
 *
 * Si le rangement réussit, un avis temporaire est affiché ; sinon la
 * proposition est publiée dans [EtatLecture.rangement].
 */
internal class RangementEnLecture(private val svc: LectureService) {

    private var travail: Job? = null

    /**
     * Appelée à chaque nouveau morceau : annule l'attente du morceau précédent
     * et repart de zéro.
     *
     * [RangementPropose.pour] ne propose rien à un fichier déjà bien rangé.
     */
    fun surMorceau(m: Morceau) {
        // Cancelling the previous job keeps a delayed proposal from reaching the next track.
        travail?.cancel()
        // La proposition d'un morceau ne vaut que pour lui.
        EtatLecture.rangement.value = null
        travail = svc.scope.launch(Dispatchers.IO) {
            // Cancellable 20 s wait: a track change before then cancels the job here, so nothing
            // is proposed.
            delay(ATTENTE_MS)
            val id = m.id
            val propose = proposition(id) ?: return@launch
            // Le fichier a pu disparaître du catalogue pendant l'attente.
            val musique = svc.radios
            val fiche = musique.locaux.fiche(id) ?: return@launch
            ensureActive()
            // Any exception thrown by renommer counts as a failure, so the proposal is published
            // instead.
            val fait = runCatching {
                musique.corrections.renommer(fiche, propose.nom ?: fiche.nom, propose.dossier ?: fiche.dossier)
            }.getOrDefault(false)
            ensureActive()
            if (fait) {
                // The label's leading arrow is dropped for the notice.
                avis("Rangé : ${propose.libelle(fiche.nom, fiche.dossier).removePrefix("→ ")}")
            } else {
                // Published as a (file id, proposal) pair for the user to apply.
                EtatLecture.rangement.value = fiche.id to propose
            }
        }
    }

    /**
     * Null when the file is gone, its tags can't be read, or RangementPropose.pour proposes
     * nothing.
     */
    private suspend fun proposition(id: Long): RangementPropose.Proposition? {
        val musique = svc.radios
        val fiche = musique.locaux.fiche(id) ?: return null
        val livre = musique.corrections.lire(fiche)
        if (livre.erreur != null) return null
        val securite = musique.corrections.verdict(fiche)
        return RangementPropose.pour(
            tags = livre.champs,
            nom = fiche.nom,
            dossier = fiche.dossier,
            certain = musique.typesFichiers.verdict(fiche.id)?.long != true,
            suivi = musique.corrections.suivi(fiche),
            // La raison n'est transmise que si le fichier n'est pas sûr.
            lectureSeule = if (securite.sure) null else securite.raison,
        )
    }

    /** Affiche un avis qui s'efface après six secondes s'il n'a pas été remplacé. */
    private fun avis(texte: String) {
        EtatLecture.avis.value = texte
        svc.scope.launch {
            delay(6000)
            if (EtatLecture.avis.value == texte) EtatLecture.avis.value = null
        }
    }

    private companion object {
        /** Le temps passé sur un morceau avant de proposer son rangement. */
        const val ATTENTE_MS = 20_000L
    }
}
