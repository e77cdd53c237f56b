package fr.talraria.acemymusic.ui

import android.content.Context
import fr.talraria.acemymusic.coeur.PochetteEcriture
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.donnees.pochetteAEcrire
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Obtient la pochette de l'adresse choisie et l'intègre ; elle remplace celle
    du fichier s'il en a déjà une. Échec : message dans [corriger]. */
class TelechargementPochette(
    private val depot: DepotCorrections,
    private val contexte: Context,
    private val adresse: String,
    private val corriger: EtatCorriger,
    private val indexe: FichierIndexe,
    private val portee: CoroutineScope,
    private val demande: DemandeEcriture
) {
    suspend fun executer() {
        // Only the chosen address is tried, as a one-element list. null means no cover could be
        // obtained.
        val obtenue: PochetteEcriture.Obtenue? = depot.pochetteAEcrire(contexte, listOf(adresse))
        val montre = obtenue
        if (montre == null) {
            corriger.message =
                "Téléchargement de la pochette impossible (réseau, adresse ou image) : rien n'est écrit. Réessayez, ou choisissez une autre pochette."
            corriger.occupe = false
        } else {
            // Replacement follows the indexed file: a non-null indexe.pochette means replace.
            // Downloaded bytes go to integrer without normaliser.
            integrer(
                portee, depot, indexe, corriger, demande, montre.octets, remplace = indexe.pochette != null,
                et = "pochette affichée pour le titre"
            )
        }
    }
}

/**
 * Prépare l'écriture de la pochette [octets] dans [indexe], demande l'accord d'Android, puis
 * l'écrit ; [remplace] dit si elle remplace une pochette intégrée, [et] est la source notée.
 * Un refus ou un échec laisse son message dans [corriger], qui redevient libre.
 */
internal fun integrer(
    portee: CoroutineScope,
    depot: DepotCorrections,
    indexe: FichierIndexe,
    corriger: EtatCorriger,
    demande: DemandeEcriture,
    octets: ByteArray,
    remplace: Boolean,
    et: String,
) {
    portee.launch {
        val preparation = depot.preparer(
            indexe,
            emptyMap(),
            octets,
            "pochette",
            listOf(if (remplace) "Pochette intégrée remplacée" else "Pochette intégrée ajoutée"),
            et,
        )
        preparation.onFailure { corriger.message = it.message; corriger.occupe = false }
        preparation.onSuccess { preparee ->
            demande.demander(listOf(indexe.id)) { autorise ->
                if (!autorise) {
                    // Refus : on abandonne la préparation.
                    depot.abandonner(preparee)
                    corriger.message = "Refusé : rien n'a changé."
                    corriger.occupe = false
                    return@demander
                }
                portee.launch {
                    corriger.message = depot.appliquer(preparee).exceptionOrNull()?.message
                    corriger.occupe = false
                }
            }
        }
    }
}
