package fr.talraria.acemymusic.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.donnees.DepotEcritureTagsConnus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * L'écran « Tags connus » : les tags rangés dans l'appli mais pas encore écrits dans les fichiers,
 * à écrire ou à oublier, ligne par ligne ou par sélection.
 */
@Composable
fun ListeTagsConnus(fermer: () -> Unit) {
    val context = LocalContext.current
    val app = context.radios
    val depotEcriture = remember { DepotEcritureTagsConnus(context.applicationContext) }
    val lignes by app.tagsConnus.tous.collectAsStateWithLifecycle()
    // L'aperçu des écritures se prépare hors du fil principal, dans Dispatchers.Default.
    var apercu: List<DepotEcritureTagsConnus.Apercu>? by remember { mutableStateOf(null) }
    // The rows only trigger the rebuild; a change while the preview is still being built cancels
    // that run and starts a new one.
    LaunchedEffect(lignes) { apercu = withContext(Dispatchers.Default) { depotEcriture.apercu() } }
    val systeme = rememberAccordSysteme()
    val scope = rememberCoroutineScope()
    // La sélection borne l'écriture et l'oubli groupés.
    val selection = remember { Selection<Long>() }

    // État d'un passage groupé. `avancement` null = rien en cours.
    var avancement by remember { mutableStateOf<Int?>(null) }
    var cible by remember { mutableStateOf(0) }
    var bilan by remember { mutableStateOf<String?>(null) }
    // La série du dernier passage groupé ; elle sert au bouton sous le bilan.
    var serie by remember { mutableStateOf<Long?>(null) }
    // Les lignes dépliées montrent tous leurs changements.
    var voirChangements by remember { mutableStateOf(emptySet<Long>()) }
    // L'éditeur de dossiers est ouvert.
    var dossiers by remember { mutableStateOf(false) }
    // Until the first preview arrives, nothing is listed and the selection is cut down to nothing.
    val lignesAffichees = apercu ?: emptyList()
    // Une sélection ne garde que ce qui est encore affiché.
    LaunchedEffect(lignesAffichees) { selection.garder(lignesAffichees.mapTo(HashSet()) { it.id }) }
    // A running pass blocks new writes, the back key, closing the dialog and the row menus.
    val travail = avancement != null

    // Android doit accepter la réécriture des fichiers visés.
    suspend fun accorde(ids: List<Long>): Boolean = systeme.ecriture(app, ids)

    fun ecrire(ids: List<Long>) {
        // Rien à écrire, ou un passage déjà en cours : on ne lance rien.
        if (ids.isEmpty() || travail) return
        scope.launch {
            // Permission is asked before the series is created, so a refusal leaves no empty
            // series and touches no file.
            if (!accorde(depotEcriture.aAccorder(ids))) {
                bilan = "Refusé par Android : rien n'a été écrit."
                return@launch
            }
            val idSerie = app.journal.nouvelleSerie()
            // The target is set before the progress so the first frame of the bar already divides
            // by the right count.
            cible = ids.size
            avancement = 0
            val bilanSerie = depotEcriture.ecrire(ids, idSerie) { fait -> avancement = fait }
            // Clearing the progress re-enables every control, whatever the result.
            avancement = null
            // Only a series that wrote at least one file keeps the cancel button; after a pass
            // with nothing done, no series is offered.
            serie = if (bilanSerie.faits > 0) idSerie else null
            bilan = bilanSerie.texte
            selection.vider()
        }
    }

    fun oublier(ids: List<Long>) {
        // Le retrait ne modifie aucun fichier : rien à accorder.
        scope.launch { app.tagsConnus.oublier(ids, true) }
        // Unlike writing, forgetting empties the selection at once rather than when the work ends.
        selection.vider()
        // Tout oublié : la liste est vide, on la ferme.
        if (ids.size >= lignesAffichees.size) fermer()
    }

    // « Retour » sort du mode sélection avant de fermer la liste ; sans effet pendant un passage groupé.
    BackHandler {
        if (!travail) {
            if (selection.active) selection.vider() else fermer()
        }
    }

    DialoguePleinEcran({ if (!travail) fermer() }, "liste-tags-connus") {
        Column {
            BarreTagsConnus(lignesAffichees, selection, travail, fermer, ::ecrire, ::oublier)
            Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "Tags trouvés et rangés dans l'appli, pas encore écrits dans les fichiers.",
                    style = MaterialTheme.typography.bodySmall
                )
                // L'aperçu se prépare encore.
                if (apercu == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                // maxOf keeps the divisor at least 1 when the target is 0; with 3 of 12 files done
                // the bar shows 0.25.
                avancement?.let { fait -> LinearProgressIndicator(progress = { fait / maxOf(1, cible).toFloat() }, Modifier.fillMaxWidth()) }
                bilan?.let { texte ->
                    Text(
                        texte,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                serie?.let { idSerie ->
                    TextButton(onClick = {
                        scope.launch {
                            // The cancel text replaces the current summary, and the button goes
                            // away once the series is cancelled.
                            val ops = app.journal.toutes().filter { it.serie == idSerie }
                            if (!systeme.ecriture(app, ops.map { it.id }.distinct())) return@launch
                            bilan = app.lots.annuler(ops)
                            serie = null
                        }
                    }, enabled = !travail) {
                        Text("Annuler la série")
                    }
                }
            }
            LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying rows by id keeps each row's open menu and expanded state on the right
                // file when rows are added or removed.
                items(lignesAffichees, key = { it.id }) { a ->
                    Box(
                        Modifier.combinedClickable(
                            onClick = {
                                if (selection.active) selection.basculer(a.id)
                                else voirChangements = if (a.id in voirChangements) voirChangements - a.id else voirChangements + a.id
                            },
                            onLongClick = { selection.basculer(a.id) }
                        )
                    ) {
                        LigneTagsConnus(
                            a,
                            voirChangements = a.id in voirChangements,
                            actif = !travail,
                            onEcrire = { ecrire(listOf(a.id)) },
                            onOublier = { oublier(listOf(a.id)) },
                            onAutoriser = { dossiers = true }
                        )
                    }
                }
            }
        }
    }
    // L'éditeur de dossiers, par-dessus l'écran ; en le quittant, l'aperçu se relit.
    if (dossiers) {
        DialogueDossiers({
            dossiers = false
            // Stored rows do not change when folder access changes, so the effect keyed on them
            // would not rerun; the preview is rebuilt here so newly allowed folders become
            // writable.
            scope.launch { apercu = withContext(Dispatchers.Default) { depotEcriture.apercu() } }
        })
    }
}

@Composable
private fun BarreTagsConnus(lignes: List<DepotEcritureTagsConnus.Apercu>, selection: Selection<Long>, travail: Boolean, fermer: () -> Unit, onEcrire: (List<Long>) -> Unit, onOublier: (List<Long>) -> Unit) {
    val ids = selection.ids
    // The write button counts and sends only these targets, and is disabled when there are none.
    val aEcrire = CiblesTagsConnus.aEcrire(lignes, ids)
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { if (selection.active) selection.vider() else fermer() }, enabled = !travail, modifier = Modifier.testTag("fermer-tags-connus")) { Icon(Icons.Filled.Close, if (selection.active) "Quitter la sélection" else "Fermer") }
        Text(
            if (selection.active) LibellesTagsConnus.selection(ids.size) else LibellesTagsConnus.titre(lignes.size),
            Modifier.weight(1f),
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium
        )
        TextButton(onClick = { onEcrire(aEcrire) }, enabled = !travail && aEcrire.isNotEmpty(), modifier = Modifier.testTag("ecrire-tags-connus")) { Text(LibellesTagsConnus.ecrire(aEcrire.size)) }
        TextButton(onClick = { onOublier(CiblesTagsConnus.aOublier(lignes, ids)) }, enabled = !travail && lignes.isNotEmpty()) { Text("Oublier...") }
    }
}

/**
 * Une ligne : le fichier, ses changements, et son menu d'actions.
 */
@Composable
internal fun LigneTagsConnus(apercu: DepotEcritureTagsConnus.Apercu, voirChangements: Boolean, actif: Boolean, onEcrire: () -> Unit, onOublier: () -> Unit, onAutoriser: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    val suivi = DossiersSuivis.estSuivi(apercu.id)
    Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(
                apercu.nom,
                style = MaterialTheme.typography.labelLarge,
                maxLines = if (voirChangements) 3 else 1
            )
            apercu.lectureSeule?.let { texte -> Text("Lecture seule : $texte", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Repliée, la ligne ne montre que les trois premiers changements.
            for (phrase in apercu.changements.take(if (voirChangements) apercu.changements.size else 3)) Text(phrase, style = MaterialTheme.typography.bodySmall)
            // This note appears only when there is neither a change nor a read-only reason.
            if (apercu.changements.isEmpty() && apercu.lectureSeule == null) Text("Rien ne change (pochette seulement, ou déjà juste).", style = MaterialTheme.typography.bodySmall)
        }
        // Le menu portant les actions sur la ligne.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { menu = true }, enabled = actif) { Icon(Icons.Filled.MoreVert, "Actions pour ${apercu.nom}") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // A row that cannot be written offers folder permission only if its file is in a
                // followed folder; forgetting is always offered.
                if (CiblesTagsConnus.ecrivable(apercu)) DropdownMenuItem(text = { Text("Écrire") }, onClick = { menu = false; onEcrire() })
                else if (suivi) DropdownMenuItem(text = { Text("Autoriser le dossier") }, onClick = { menu = false; onAutoriser() })
                DropdownMenuItem(text = { Text("Oublier") }, onClick = { menu = false; onOublier() })
            }
        }
    }
}

/** Les libellés de la liste des tags connus. */
internal object LibellesTagsConnus {
    /** « 3 fichiers aux tags connus » ; 1 reste au singulier. */
    fun titre(n: Int): String = "$n fichier${if (n > 1) "s" else ""} aux tags connus"

    /** « 2 sélectionnés ». */
    fun selection(n: Int): String = "$n sélectionné${if (n > 1) "s" else ""}"

    /** Le bouton d'écriture, avec le nombre de fichiers visés quand il y en a. */
    fun ecrire(n: Int): String = if (n > 0) "Écrire ($n)" else "Écrire"
}

/** Oublie les tags connus de [ids] sans toucher aux fichiers ; tout oublié, la liste se ferme. */
internal fun oublier(
    portee: CoroutineScope,
    selection: Selection<Long>,
    liste: List<DepotEcritureTagsConnus.Apercu>,
    fermer: () -> Unit,
    app: RadiosApp,
    ids: List<Long>,
) {
    portee.launch { app.tagsConnus.oublier(ids, true) }
    selection.vider()
    if (ids.size >= liste.size) fermer()
}
