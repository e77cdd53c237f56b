package fr.talraria.acemymusic.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.BlocCredits
import fr.talraria.acemymusic.coeur.BlocLiens
import fr.talraria.acemymusic.coeur.BlocWikipedia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * État d'une fiche morceau : les trois blocs du catalogue, chargés **indépendamment**. Chaque
 * `ouvrir` déclenche le chargement du bloc correspondant (une seule fois), en arrière-plan, sans
 * bloquer l'affichage ; `réessayer` force un nouvel appel au catalogue.
 */
class EtatFicheTitre(
    private val app: RadiosApp,
    private val portee: CoroutineScope,
    val artiste: String,
    val titre: String,
) {
    var credits by mutableStateOf<Charge<BlocCredits>>(Charge.EnCours)
        private set
    var wikipedia by mutableStateOf<Charge<BlocWikipedia>>(Charge.EnCours)
        private set
    var liens by mutableStateOf<Charge<BlocLiens>>(Charge.EnCours)
        private set

    // Blocs déjà demandés : un bloc dont le chargement est en cours ou déjà terminé n'est
    // pas relancé.
    private val demandes = mutableSetOf<BlocFicheTitre>()

    /** Déclenche le chargement du bloc correspondant à l'onglet `b` (idempotent). */
    fun ouvrir(b: BlocFicheTitre) {
        // The lambda is built before the set check, so the other tabs (albums, cover, file) return
        // without being recorded in demandes and never start a load here.
        val lancer: suspend () -> Unit = when (b) {
            BlocFicheTitre.CREDITS -> suspend {
                credits = Charge.Pret(app.fiches.credits(artiste, titre))
            }
            BlocFicheTitre.WIKIPEDIA -> suspend {
                wikipedia = Charge.Pret(app.fiches.wikipedia(artiste, titre))
            }
            BlocFicheTitre.AUTRES -> suspend {
                liens = Charge.Pret(app.fiches.liens(artiste, titre))
            }
            else -> return
        }
        // add returns false when the tab is already recorded. Only reessayerCredits removes
        // entries, so an opened tab otherwise loads once.
        if (!demandes.add(b)) return
        portee.launch { lancer() }
    }

    /** « Réessayer » sur les crédits : force un nouvel appel, et remet en attente les blocs
     * Wikipedia et Autres déjà chargés pour qu'ils soient redemandés. */
    fun reessayerCredits() {
        credits = Charge.EnCours
        // Wikipedia and Autres are unmarked so the next ouvrir starts their load again, without
        // forcer. CREDITS stays marked because it is relaunched directly below.
        demandes -= BlocFicheTitre.WIKIPEDIA
        demandes -= BlocFicheTitre.AUTRES
        // Only finished blocks go back to EnCours. A load still in progress keeps its state.
        if (wikipedia is Charge.Pret) wikipedia = Charge.EnCours
        if (liens is Charge.Pret) liens = Charge.EnCours
        portee.launch { credits = Charge.Pret(app.fiches.credits(artiste, titre, forcer = true)) }
    }

    /** « Réessayer » sur Wikipedia : force un appel neuf. */
    fun reessayerWikipedia() {
        wikipedia = Charge.EnCours
        portee.launch { wikipedia = Charge.Pret(app.fiches.wikipedia(artiste, titre, forcer = true)) }
    }

    /** « Réessayer » sur Autres : force un appel neuf. */
    fun reessayerLiens() {
        liens = Charge.EnCours
        portee.launch { liens = Charge.Pret(app.fiches.liens(artiste, titre, forcer = true)) }
    }
}
