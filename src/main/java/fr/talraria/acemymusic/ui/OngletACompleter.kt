/*
 * Shows the tracks still to complete as a two-column tab, chosen with chips, with search, sort and
 * a wall/cards toggle. OngletACompleter keeps the column, query and sort as saveable state and
 * gives the chosen column's list to TitresACompleter. TitresACompleter waits briefly while a query
 * is typed, then filters and sorts off the main thread, trims the selection and pages the result
 * into a grid. It calls back the toolbar slot with the visible list and a clear action.
 * LienDeplaces shows a card only while there are files to identify.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.Manquants
import fr.talraria.acemymusic.coeur.Pagination
import fr.talraria.acemymusic.coeur.RechercheACompleter
import fr.talraria.acemymusic.donnees.VignettesBibliotheque
import fr.talraria.acemymusic.getRadios

/**
 * Les titres à compléter, répartis en deux colonnes (« À obtenir » et
 * « En attente ») que l'on choisit avec des puces. La barre d'outils offre
 * la recherche, le tri et la bascule vers le mur.
 */
@Composable
fun OngletACompleter(vm: MaMusiqueViewModel, valeurColonne: String = "") {
    val manquants by vm.manquants.collectAsStateWithLifecycle()
    // Keyed on valeurColonne, so a new value from the caller resets the column; otherwise the
    // user's chip choice survives recreation.
    val colonneSauvee = rememberSaveable(valeurColonne) {
        mutableStateOf(Colonne.depuis(valeurColonne)) }
    var colonne by colonneSauvee
    var q by rememberSaveable { mutableStateOf("") }
    // The sort is saved as a string and parsed on each recomposition; the MutableState itself goes
    // to the sort menu so the menu can write it.
    val triEtat = rememberSaveable { mutableStateOf("RECENT") }
    val triSauve by triEtat
    val tri = RechercheACompleter.Tri.depuis(triSauve)
    val context = LocalContext.current
    val bibliotheque = remember { VignettesBibliotheque.de(context) }
    val mur by bibliotheque.mur.collectAsStateWithLifecycle()
    val aObtenir = manquants.aObtenir
    val enAttente = manquants.enAttente
    // Chip counts use the full column lists, so they ignore the search text.
    val compte = mapOf(Colonne.A_OBTENIR to aObtenir.size, Colonne.EN_ATTENTE to enAttente.size)
    val vuePc by getRadios(context).obtenirPc.vue.collectAsStateWithLifecycle()
    // Sans PC visible, « À obtenir » s'affiche « À écouter ailleurs ».
    val libelle: (Colonne) -> String =
        { c -> if (c == Colonne.A_OBTENIR && !vuePc.visible) "À écouter ailleurs" else c.libelle }

    // Sur « À obtenir », synchronise l'état du PC ; un échec est ignoré.
    LaunchedEffect(colonne) {
        // Runs when the tab opens and on each column change; leaving the column cancels it. A
        // failed sync does not reach the UI.
        if (colonne == Colonne.A_OBTENIR) {
            runCatching { getRadios(context).obtenirPc.synchroniser() }
        }
    }
    // Exhaustive over the two Colonne entries, so adding an entry forces this to be updated.
    val sourceTitres = when (colonne) {
        Colonne.A_OBTENIR -> manquants.aObtenir
        Colonne.EN_ATTENTE -> manquants.enAttente
    }
    // Sur « À obtenir », suit l'état de Lidarr ; un échec est ignoré.
    val lidarr = getRadios(context).lidarr
    LaunchedEffect(colonne) {
        if (colonne == Colonne.A_OBTENIR) {
            runCatching { lidarr.suivre() }
        }
    }

    // The trailing lambda is the toolbar slot: visibles is null until the list is ready, and vider
    // is the clear action passed to onTout.
    TitresACompleter(
        model = vm,
        colonne = colonne,
        sourceTitres = sourceTitres,
        q = q,
        tri = tri,
        mur = mur,
    ) { visibles, vider ->
        BarreOutils(
            q = q,
            changerQ = { q = it },
            rechercher = "Rechercher un titre, une station",
            tag = "recherche-a-completer",
            puces = Colonne.entries.map { c ->
                Puce(
                    libelle = libelle(c),
                    compte = compte[c] ?: 0,
                    choisie = colonne == c,
                    tag = "colonne-${c.name.lowercase()}",
                    choisir = { colonne = c; vm.choix.vider() },
                )
            },
            // Pas de décompte tant que la liste n'est pas prête.
            compte = visibles?.let { "${it.size} titre" + if (it.size > 1) "s" else "" },
            extra = { OngletACompleterTriMenu(tri, triEtat)() },
            basculeMur = mur,
            onBascule = bibliotheque::changerMur,
            onTout = vider,
        )
    }
}

/**
 * Renvoi vers les fichiers à identifier, masqué quand il n'y en a aucun.
 */
@androidx.compose.runtime.Composable
internal fun LienDeplaces() {
    val nombre = nombreFichiersAIdentifier()
    // Returns before emitting anything, so nothing takes space when the count is 0.
    if (nombre == 0) return
    androidx.compose.material3.Card(
        modifier = androidx.compose.ui.Modifier.fillMaxWidth().testTag("lien-deplaces"),
        colors = androidx.compose.material3.CardDefaults.cardColors(
            containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLow,
        ),
    ) {
        androidx.compose.foundation.layout.FlowRow(
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        ) {
            // The content builder returns a lambda that is invoked with the FlowRow scope as its
            // receiver.
            LienDeplacesContent(nombre)(this)
        }
    }
}

/**
 * Filtre et trie les titres hors du thread principal, puis les affiche
 * par pages dans la grille, en mur ou en cartes.
 */
@androidx.compose.runtime.Composable
private fun TitresACompleter(
    model: MaMusiqueViewModel,
    colonne: Colonne,
    sourceTitres: List<Manquants.Classe>,
    q: String,
    tri: RechercheACompleter.Tri,
    mur: Boolean,
    bloc: @androidx.compose.runtime.Composable (
        visibles: List<Manquants.Classe>?,
        vider: (() -> Unit)?,
    ) -> Unit,
) {
    val context = LocalContext.current
    val radios = getRadios(context)
    val vuePc = radios.obtenirPc.vue.collectAsStateWithLifecycle()
    val serieAudio = fr.talraria.acemymusic.lecture.LecteurExtrait.serieEnCours
        .collectAsStateWithLifecycle()
    // Reset to null when the column changes, so the old column's list is not shown while the new
    // one is prepared.
    val preparation = remember(colonne) {
        androidx.compose.runtime.mutableStateOf<List<Manquants.Classe>?>(null)
    }
    // A change of list, query or sort cancels the running effect, including its delay, so only the
    // last keystroke's search completes. An empty query applies at once.
    androidx.compose.runtime.LaunchedEffect(sourceTitres, q, tri) {
        // Laisse la saisie se poser avant de relancer la recherche.
        if (q.isNotBlank()) kotlinx.coroutines.delay(ATTENTE_RECHERCHE_MS)
        preparation.value =
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                titresAppliquer(sourceTitres, q, tri, model, radios)
            }
    }
    // La sélection ne garde que les titres encore présents dans la colonne.
    val choix = model.choix
    // Keys are computed off the main thread; then the selection keeps only those keys.
    androidx.compose.runtime.LaunchedEffect(sourceTitres) {
        choix.garder(
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                titresCles(sourceTitres)
            },
        )
    }
    val visibles = preparation.value ?: emptyList()
    // Back to the first page whenever the column, query, sort or view mode changes.
    var limite by androidx.compose.runtime.saveable.rememberSaveable(
        colonne,
        q,
        tri,
        mur,
    ) {
        androidx.compose.runtime.mutableIntStateOf(1)
    }
    // Not keyed, so its value outlives column and query changes.
    val cible = androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf<List<Manquants.Voulu>?>(null)
    }
    // Narrow cells for the wall, wide ones for cards.
    val largeur = if (mur) 96 else 340
    Grille(largeur) {
        pleineLargeur {
            TitresColonneContenu(
                visibles, bloc, context, choix, sourceTitres, model, colonne, q, preparation, cible, serieAudio,
            )()
        }

        if (mur) {
            // The wall uses PAGE_MUR for both the slice and the "show more" button, so the two
            // agree on how many items each step adds.
            val page = Pagination.page(visibles, limite, PAGE_MUR)
            murTitres(page, choix, model::nomStation)
            afficherPlus(visibles.size, limite, PAGE_MUR) { limite++ }
            // Ends the grid content here so the card items below are never added in wall mode.
            return@Grille
        }
        val page = Pagination.page(visibles, limite)
        // Keys must be unique within the grid; keying by the track's key keeps each card's state
        // when the order changes.
        items(
            count = page.size,
            key = { rang -> page[rang].voulu.cle },
            contentType = { "carte-titre" },
        ) { rang ->
            TitresItemContenu(page, choix, model, vuePc)(this, rang)
        }
        afficherPlus(visibles.size, limite) { limite++ }
    }
}

/**
 * Debounce delay for a non-blank query, in milliseconds.
 */
private const val ATTENTE_RECHERCHE_MS = 150L

/**
 * Page size for the wall view.
 */
private const val PAGE_MUR = 120
