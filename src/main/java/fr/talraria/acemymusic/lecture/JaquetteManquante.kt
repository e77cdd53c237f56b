package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.PochetteManuelle
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Demande une recherche de pochette pour le morceau courant quand aucune jaquette n'est connue. */
class JaquetteManquante(private val svc: LectureService, private val file: FileMaRadio) {
    /**
     * Holds the check for the most recent track only; each surMorceau call replaces it.
     */
    private var travail: Job? = null

    /**
     * Morceau courant. La vérification précédente est annulée ; la nouvelle tourne en arrière-plan.
     */
    fun surMorceau(m: Morceau) {
        // The previous track's check is cancelled before a new one starts, so at most one check is
        // held here.
        travail?.cancel()
        travail = svc.scope.launch(Dispatchers.IO) {
            val (titre, artiste) = file.identite(m)
            val radios = svc.getRadios()
            // Pas de pochette à chercher pour ce morceau : on ne sollicite rien.
            if (!radios.pochettes.aChercherPourCarte(titre, artiste, null)) return@launch
            val cle = PochetteManuelle.cle(titre, artiste)
            // Jamais redemandé si ce morceau a déjà été cherché…
            if (radios.recherchesCartes.dejaDemande(cle)) return@launch
            // …ou si une jaquette est déjà connue.
            if (connue(m)) return@launch
            // Runs only after both checks fail. The already-requested test comes first, so a track
            // that was already requested never waits on the file's cover.
            radios.recherchesCartes.demander(cle, titre, artiste)
        }
    }

    private suspend fun connue(m: Morceau): Boolean =
        // Avec une fiche indexée, on attend la pochette extraite du fichier avant de chercher la jaquette.
        svc.getRadios().locaux.fiche(m.id)?.let { fiche ->
            file.jaquetteConnue(m, svc.getRadios().pochettesFichiers.attendre(fiche)) != null
        } ?: (file.jaquetteConnue(m) != null)
}
