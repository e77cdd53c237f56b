package fr.talraria.acemymusic.ui

import android.content.Context
import fr.talraria.acemymusic.coeur.PochetteEcriture
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.donnees.pochetteAEcrire
import kotlinx.coroutines.CoroutineScope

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
        val obtenue: PochetteEcriture.Obtenue? = pochetteAEcrire(depot, contexte, listOf(adresse))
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
