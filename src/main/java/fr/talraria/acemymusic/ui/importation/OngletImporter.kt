/*
 * Builds the import tab as one lazy list driven by the state flow of DepotImport. Two system
 * pickers, one for several files and one for a folder, hand their URIs to depot.lire in a
 * coroutine. Until a preview exists, the list shows only the pickers, any message and the last
 * result. Once a preview is there, it adds a card per export, where the user ticks services and
 * lists. The ticks are kept in two remembered sets of keys that the cards toggle and the selection
 * item reads. A resolution block appears while YouTube videos remain to be matched.
 */
package fr.talraria.acemymusic.ui.importation

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.importation.Apercu
import fr.talraria.acemymusic.coeur.importation.ApercuExport
import fr.talraria.acemymusic.donnees.importation.DepotImport
import fr.talraria.acemymusic.donnees.importation.EtatImport
import fr.talraria.acemymusic.donnees.importation.ResultatImportation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Onglet « Importer » : choisir des exports (fichiers ou dossier), voir leur aperçu, cocher les
 * titres aimés par service et les listes, résoudre les vidéos YouTube, puis importer.
 */
@Composable
fun OngletImporter(depot: DepotImport) {
    // Collection pauses while the lifecycle is below STARTED; etat.value is read again on each
    // recomposition, so the layout follows every new state.
    val etat = depot.etat.collectAsStateWithLifecycle()
    // The scope is tied to this composition, so a read still running when the tab leaves the
    // screen is cancelled with it.
    val scope = rememberCoroutineScope()
    // Services dont les titres aimés seront importés, et clés des listes cochées.
    val services = remember { mutableStateOf(emptySet<String>()) }
    // Keys of the ticked lists. Both sets start empty, so nothing is chosen until the user ticks
    // it; being only remembered, not saved, they are lost if the activity is recreated.
    val cochees = remember { mutableStateOf(emptySet<String>()) }
    // OpenMultipleDocuments gives an empty list when the user cancels, hence the isNotEmpty check
    // before reading.
    val fichiers = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { depot.lire(uris) }
    }
    // OpenDocumentTree gives null on cancel; the chosen tree URI goes through the same lire call
    // as a one-element list.
    val dossier = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) scope.launch { depot.lire(listOf(uri)) }
    }
    // The preview decides which of the two layouts is built below.
    val apercu = etat.value.apercu
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("import-onglet"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (apercu == null) {
            // With no preview yet, only the pickers, the message if any and the previous import's
            // result are shown.
            item { BoutonsImport(fichiers, dossier, etat) }
            etat.value.message?.let { m -> item { MessageImport(m) } }
            etat.value.resultat?.let { r -> item { ResultatItem(r) } }
        } else {
            // The builder returned here is invoked with this LazyListScope as its argument, so its
            // items join this same column; services is passed both as its current value and as the
            // state to update.
            ListeOngletImporter(
                apercu, fichiers, dossier, etat, services.value, services, cochees, depot, scope,
            )(this)
        }
    }
}

/** Le contenu de la liste quand un aperçu est là. */
internal fun contenuOngletImporter(
    apercu: Apercu,
    fichiers: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    dossier: ManagedActivityResultLauncher<Uri?, Uri?>,
    etat: State<EtatImport>,
    aimes: Set<String>,
    services: MutableState<Set<String>>,
    cochees: MutableState<Set<String>>,
    depot: DepotImport,
    scope: CoroutineScope,
    listScope: LazyListScope,
) = with(listScope) {
    // Item order: pickers, message, ignored files, one card per export, resolution block,
    // selection item, then the result.
    item { BoutonsImport(fichiers, dossier, etat) }
    etat.value.message?.let { m -> item { MessageImport(m) } }
    // The block of ignored files is added only when the preview lists at least one.
    if (apercu.ignores.isNotEmpty()) item { IgnoresImport(apercu) }
    // The item content is built once per call, then run for each index with that item's own scope.
    val contenu = ApercuItemContent(apercu.exports, aimes, services, cochees)
    items(apercu.exports.size) { i -> contenu(this, i) }
    // The resolution block appears only while at least one title still needs a YouTube match.
    if (apercu.aResoudre > 0) item { ResolutionImport(depot, apercu) }
    // The selection item receives the ticked services and lists together with the scope and the
    // depot that act on them.
    item { SelectionButtonItem(aimes, scope, depot, cochees, etat) }
    etat.value.resultat?.let { r -> item { ResultatItem(r) } }
}

/** Un export : ses titres aimés (à importer ou non) et ses listes, à cocher une à une. */
@Composable
internal fun CarteExport(
    apercu: ApercuExport,
    choixServices: Set<String>,
    cochees: Set<String>,
    onServicesChange: (String) -> Unit,
    onCocheesChange: (String) -> Unit,
) {
    Card(Modifier.fillMaxWidth().testTag("import-export-${apercu.service}")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(apercu.libelle, style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The box shows whether the service key is in the set; a click passes the key to
                // the callback, which does the toggling, and the Boolean sent by Checkbox is
                // ignored.
                Checkbox(apercu.service in choixServices, { onServicesChange(apercu.service) })
                // The plural s is added only above 1: 0 and 1 give "titre aimé", and 3 gives "3
                // titres aimés".
                Text("${apercu.aimes} titre${if (apercu.aimes > 1) "s" else ""} aimé${if (apercu.aimes > 1) "s" else ""}")
            }
            for (l in apercu.listes) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Lists are ticked by their key, not their name, so two lists with the same
                    // name stay distinct.
                    Checkbox(l.cle in cochees, { onCocheesChange(l.cle) })
                    Text(
                        "${l.nom} · ${l.titres} titre${if (l.titres > 1) "s" else ""}" +
                            if (l.aResoudre > 0) " (${l.aResoudre} à résoudre)" else "",
                    )
                }
            }
        }
    }
}

/** Les vidéos YouTube à rapprocher de titres : l'avancement, et le bouton qui lance la résolution. */
@Composable
internal fun BlocResolution(depot: DepotImport, aResoudre: Int, videos: Int) {
    // The block reads the depot's state itself, so its progress updates without the caller passing
    // it down.
    val etat by depot.etat.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val r = etat.resolution
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "$aResoudre titre${if (aResoudre > 1) "s" else ""} à résoudre sur $videos vidéo${if (videos > 1) "s" else ""} YouTube",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Progress is shown only while a resolution runs, for example "Résolution : 3 / 10".
        if (r.enCours) Text("Résolution : ${r.faits} / ${r.total}", style = MaterialTheme.typography.bodySmall)
        r.erreur?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        OutlinedButton(
            onClick = { scope.launch { resoudreDepot(depot) } },
            enabled = !r.enCours && !etat.occupe,
            modifier = Modifier.testTag("import-resoudre"),
        ) { Text("Résoudre") }
    }
}

/** Le bilan d'une importation. */
@Composable
internal fun CarteResultat(importation: ResultatImportation) {
    Card(Modifier.fillMaxWidth().testTag("import-resultat")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "${importation.aimesAjoutes} titre${if (importation.aimesAjoutes > 1) "s" else ""} aimé${if (importation.aimesAjoutes > 1) "s" else ""} ajouté${if (importation.aimesAjoutes > 1) "s" else ""}" +
                    " · ${importation.dejaAimes} déjà aimé${if (importation.dejaAimes > 1) "s" else ""}" +
                    if (importation.sansPlace > 0) " · ${importation.sansPlace} sans place" else "",
                style = MaterialTheme.typography.bodyMedium,
            )
            for (l in importation.listes) {
                // One line per imported list, giving how many of its titles were found.
                Text("${l.nom} : ${l.trouves} / ${l.titres} retrouvés", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
