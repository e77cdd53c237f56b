package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.DecisionPochette
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.donnees.normaliser
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lit l'image choisie, la normalise et l'intègre au fichier selon
    [DecisionPochette.remplace]. Image illisible : message dans [corriger]. */
class IntegrationPochette(
    private val corriger: EtatCorriger,
    private val pochette: DecisionPochette,
    private val decidee: Pair<File, String>,
    private val image: File,
    private val portee: CoroutineScope,
    private val depot: DepotCorrections,
    private val indexe: FichierIndexe,
    private val demande: DemandeEcriture
) {
    suspend fun executer() {
        // Lecture hors thread UI ; un échec de lecture donne null.
        val octets = withContext(Dispatchers.IO) { runCatching { image.readBytes() }.getOrNull() }
            ?.let { normaliser(it) }
        val montre = octets
        if (montre == null) {
            // Image introuvable ou illisible : message, et l'état redevient libre.
            corriger.message =
                "Pochette du titre introuvable sur le téléphone : choisissez-la de nouveau."
            // Only the failure path clears occupe here. On success it stays set while integrer
            // runs.
            corriger.occupe = false
        } else {
            // remplace comes from the decision, not from whether the file already has a cover. The
            // label is "pochette " followed by decidee.second.
            integrer(
                portee, depot, indexe, corriger, demande, montre,
                remplace = pochette.remplace, et = "pochette " + decidee.second
            )
        }
    }
}
