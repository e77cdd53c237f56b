package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.testTag
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.coeur.EntreeFichierAIdentifier
import kotlinx.coroutines.CoroutineScope
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.FichierAIdentifier
import fr.talraria.acemymusic.coeur.FiltreFichiersAIdentifier
import fr.talraria.acemymusic.coeur.Pagination
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Nombre d'icônes par page dans le mur. */
private const val PAGE_MUR_FICHIERS = 120

/**
 * Page « Fichiers à identifier » : les fichiers à corriger ou à ignorer, filtrables et cherchables
 * par [titre]. [mur] affiche un mur d'icônes au lieu d'une liste. [entete] s'affiche au-dessus
 * du contenu.
 */
@Composable
fun FichiersAIdentifierUi(
    onClick: () -> Unit = {},
    titre: String = "",
    mur: Boolean = false,
    entete: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    val radios = getRadios(context)
    val corrections = radios.corrections
    val entrees by corrections.entrees.collectAsStateWithLifecycle()
    val fiches by radios.locaux.fiches.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Loading starts once per entry into the composition, not on every recomposition.
    LaunchedEffect(Unit) { corrections.charger() }

    var filtre by rememberSaveable { mutableStateOf(FiltreFichiersAIdentifier.TOUT) }
    // Null until the first calculation finishes, which shows "Lecture de l'index…". It is not
    // saved, so it is recomputed after the screen is recreated.
    var liste by remember { mutableStateOf<List<FichierAIdentifier>?>(null) }
    // Pagination : on n'affiche que les premières lignes, le reste à la demande (« Afficher plus »).
    // Revient à la première page quand le filtre, la recherche ou le mode changent.
    var page by rememberSaveable(filtre, titre, mur) { mutableIntStateOf(1) }
    val versionComptage by radios.typesFichiers.version.collectAsStateWithLifecycle()

    // Recalcul de la liste hors du fil principal ; pendant une recherche, un léger délai laisse la
    // frappe se stabiliser (tout changement de clé annule le calcul en cours et le relance).
    LaunchedEffect(fiches, entrees, filtre, versionComptage, titre) {
        if (titre.isNotBlank()) delay(150L)
        liste = withContext(Dispatchers.Default) { listeFiltree(titre, corrections, fiches, entrees, filtre) }
    }

    val choix = remember { SelectionFichiers() }

    // Compteur : le nombre total de fichiers à traiter, sans recherche ni filtre.
    val compteFichiers = remember(fiches, entrees, versionComptage) {
        corrections.liste(fiches, entrees, FiltreFichiersAIdentifier.TOUT).size
    }
    // Purge à l'ouverture et si le cache du scan change : oublie les choix des fichiers disparus.
    LaunchedEffect(fiches) { choix.garder(fiches.keys) }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        contentWindowInsets = WindowInsets(0),
    ) { marges ->
        val maListe = liste
        Column(
            modifier = Modifier
                .padding(marges)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header stays visible during loading, so the page does not jump when the list
            // arrives.
            if (maListe == null) {
                if (entete != null) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        entete()
                    }
                }
                Text("Lecture de l'index…", modifier = Modifier.padding(16.dp))
            } else {
                Grille(if (mur) 96 else 320) {
                    if (entete != null) pleineLargeur { entete() }
                    // La sélection est relue au clic, pas celle capturée pendant la composition.
                    val idsSelectionnes = choix.ids.toList()
                    val lot = ActionLot("Ignorer", "ignorer-selection", idsSelectionnes.isNotEmpty()) {
                        // Copy the ids before vider() empties the selection, so the launched
                        // coroutine still receives every file to ignore.
                        val aIgnorer = choix.ids.toList()
                        choix.vider() // libère la barre d'action tout de suite
                        scope.launch { ignorerFichiers(aIgnorer, snackbarHostState, fiches, corrections) }
                    }
                    pleineLargeur { BarreSelection(choix, maListe.map { it.id }, lot, emptyList()) }
                    pleineLargeur { CompteurFichiers(compteFichiers) }
                    pleineLargeur { CarteIdentificationAuto(compteFichiers) }
                    pleineLargeur { FiltreFichiers(filtre) { filtre = it } }
                    // Only the message replaces the rows; the selection bar, counter and filter
                    // stay, so the filter can still be changed.
                    if (maListe.isEmpty()) pleineLargeur {
                        Text("Aucun fichier à ignorer ni à corriger.", modifier = Modifier.padding(24.dp))
                    }
                    if (mur) {
                        // Mur : icônes des fichiers de la page, le reste sur « Afficher plus ».
                        val pageAffichee = Pagination.page(maListe, page, PAGE_MUR_FICHIERS)
                        // Files missing from the index are dropped, so a wall page can show fewer
                        // than PAGE_MUR_FICHIERS icons while afficherPlus still counts the whole
                        // of maListe.
                        val biblios = pageAffichee.mapNotNull { fichier -> fiches[fichier.id]?.biblio() }
                        murFichiers(biblios, chercherPochette = false, selection = choix)
                        // Each click adds one page. The remember key brings it back to 1 when the
                        // filter, search or mode changes.
                        afficherPlus(maListe.size, page, PAGE_MUR_FICHIERS) { page++ }
                    } else {
                        // Liste : les premières lignes seulement, le reste sur « Afficher plus ».
                        val pageFichiers = Pagination.page(maListe, page)
                        // Each id is the item key, so an id may appear only once in a page.
                        items(pageFichiers.size, key = { pageFichiers[it].id }) { i ->
                            val fichier = pageFichiers[i]
                            LigneFichier(fichier, choix, maListe, fiches, scope, corrections, snackbarHostState)
                        }
                        afficherPlus(maListe.size, page) { page++ }
                    }
                }
            }
        }
    }
}

/** Nombre de fichiers à identifier uniquement (sans le pinceau « Corriger les albums »). */
@Composable
fun nombreFichiersAIdentifier(): Int {
    val context = LocalContext.current
    val radios = getRadios(context)
    val entrees by radios.corrections.entrees.collectAsStateWithLifecycle()
    val fiches by radios.locaux.fiches.collectAsStateWithLifecycle()
    var n by remember { mutableIntStateOf(0) }
    // Loading starts once per entry into the composition; the count follows entrees as it fills
    // in.
    LaunchedEffect(Unit) { radios.corrections.charger() }
    val version by radios.typesFichiers.version.collectAsStateWithLifecycle()
    // Recalcul hors du fil principal à chaque changement de l'index, des entrées ou des types.
    LaunchedEffect(fiches, entrees, version) {
        n = withContext(Dispatchers.Default) {
            // Only A_CORRIGER counts here, whereas the page counter uses TOUT.
            val filtre = FiltreFichiersAIdentifier.A_CORRIGER
            radios.corrections.liste(fiches, entrees, filtre).size
        }
    }
    // Stays at 0 until the first background calculation completes.
    return n
}

/** Les fichiers à traiter selon [filtre], réduits à ceux dont le nom, l'artiste ou le titre
 *  contient [titre] quand il est donné. */
private fun listeFiltree(
    titre: String,
    corrections: DepotCorrections,
    fiches: Map<Long, FichierIndexe>,
    entrees: Map<Long, EntreeFichierAIdentifier>,
    filtre: FiltreFichiersAIdentifier,
): List<FichierAIdentifier> {
    val l = corrections.liste(fiches, entrees, filtre)
    if (titre.isBlank()) return l
    return l.filter { f ->
        fiches[f.id]?.biblio()?.let { b -> listOf(b.nom, b.artiste, b.titre).any { it.contains(titre.trim(), ignoreCase = true) } } == true
    }
}

/** Le nombre total de fichiers à traiter. */
@Composable
private fun CompteurFichiers(n: Int) {
    Text(
        "$n fichier${if (n > 1) "s" else ""} à traiter",
        modifier = Modifier.padding(horizontal = 16.dp),
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Les filtres de la liste, un seul actif à la fois. */
@Composable
private fun FiltreFichiers(filtre: FiltreFichiersAIdentifier, changer: (FiltreFichiersAIdentifier) -> Unit) {
    FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (f in FiltreFichiersAIdentifier.entries) {
            FilterChip(selected = f == filtre, onClick = { changer(f) }, label = { Text(f.libelle) })
        }
    }
}

/** Une ligne de la liste : la carte du fichier, cochable en mode sélection. */
@Composable
private fun LigneFichier(
    identifier: FichierAIdentifier,
    choix: SelectionFichiers,
    liste: List<FichierAIdentifier>,
    fiches: Map<Long, FichierIndexe>,
    portee: CoroutineScope,
    depot: DepotCorrections,
    messages: SnackbarHostState,
) {
    // Fichier sans fiche indexée : rien à afficher.
    val fiche = fiches[identifier.id] ?: return
    val biblio = remember(fiche) { fiche.biblio() }
    val (titre, artiste) = biblio.identite
    val enCours = remember { mutableStateOf(false) }
    val enCoursGrande = remember { mutableStateOf(false) }
    val ids = liste.map { it.id }
    Card(
        modifier = Modifier.fillMaxWidth().testTag("a-identifier-${fiche.id}")
            .selectionnable(choix, fiche.id, CorrigerFichiers(fiche, liste)),
        colors = couleurCochee(fiche.id in choix.ids),
    ) {
        FichiersAIdentifierContenu(titre, artiste, fiche, identifier, ids, biblio, portee, depot, enCours, messages, enCoursGrande)
    }
}
