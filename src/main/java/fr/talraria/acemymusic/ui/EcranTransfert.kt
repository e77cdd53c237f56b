/*
 * Pairs the phone with a PC, then lets the user compare and move tracks and images between the
 * two. EcranTransfert collects the transfer repository's state and shows either Appairage, while
 * etat.appairer is true, or Transferts once paired. Each user action launches a repository call on
 * the screen's coroutine scope, and its outcome comes back only through that same state flow.
 * Colonne draws every list from key, label and detail lambdas, and libelleTaille formats byte
 * counts. A pending cover conflict opens a dialog above either view.
 */
package fr.talraria.acemymusic.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import fr.talraria.acemymusic.donnees.EtatTransfert
import fr.talraria.acemymusic.radios
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Appairage au PC (panneau Ma musique, page Telephone) puis
 * comparaison des bibliotheques et transferts dans les deux sens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranTransfert(retour: () -> Unit) {
    val contexte = LocalContext.current
    val radios = contexte.radios
    val depot = radios.transfert
    // Collected with lifecycle awareness, so the screen recomposes on each new repository state
    // only while it is at least started.
    val etat by depot.etat.collectAsStateWithLifecycle()
    val portee = rememberCoroutineScope()

    // Quelle que soit la reponse a la demande de permission, le depot est actualise.
    val permissionAudio = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        portee.launch { depot.actualiser() }
    }

    // Keyed on etat.appairer, so the effect restarts whenever pairing is gained or lost. While
    // pairing is needed it returns at once. Once paired it runs until the flag flips or the screen
    // leaves composition, and either of these cancels the polling loop below.
    LaunchedEffect(etat.appairer) {
        if (etat.appairer) return@LaunchedEffect
        // When permission is missing, the refresh is left to the launcher callback above. Either
        // way the repository is refreshed once on this path.
        if (!radios.musique.autorise()) permissionAudio.launch(radios.musique.permission)
        else depot.actualiser()
        // Un echec de synchronisation avec le PC n'interrompt pas l'ecran.
        runCatching { radios.obtenirPc.synchroniser(true) }
        // Traite les demandes du PC toutes les 10 s.
        while (true) {
            // The delay comes before the first call, so requests are first handled 10 s after the
            // sync. It is also where the loop yields to cancellation.
            delay(10_000)
            depot.traiterDemandes()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Transferts") },
                navigationIcon = { RetourIcone(retour) },
                actions = {
                    TextButton({ portee.launch { depot.actualiser() } }) { Text("Actualiser") }
                    TextButton({ portee.launch { depot.oublier() } }) { Text("Oublier le PC") }
                },
            )
        },
    ) { marges ->
        Column(
            modifier = Modifier
                .padding(marges)
                .fillMaxSize()
                .padding(horizontal = 12.dp),
        ) {
            // The busy banner appears only while occupe is non-null, and its text is the running
            // task's label.
            etat.occupe?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // annuler is called straight from the click rather than launched, so it is a
                    // plain non-suspending call.
                    TextButton({ depot.annuler() }) { Text("Annuler") }
                }
                // With a known progression the bar is determinate and reads the value through a
                // lambda. Without one it falls back to an indeterminate bar.
                etat.progression?.let {
                    LinearProgressIndicator({ it }, Modifier.fillMaxWidth())
                } ?: LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            etat.message?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .padding(vertical = 6.dp)
                        .testTag("transfert-message"),
                )
            }
            // Pairing text is handed to the repository on the screen scope, and the switch to
            // Transferts happens only when the state reports appairer as false.
            if (etat.appairer) Appairage(appairer = { texte -> portee.launch { depot.appairer(texte) } })
            else Transferts(etat = etat)
        }
    }

    // Premier conflit de pochette en attente : demande s'il faut la remplacer.
    etat.conflits.firstOrNull()?.let { conflit ->
        AlertDialog(
            onDismissRequest = { depot.ignorerConflit(conflit) },
            confirmButton = {
                TextButton({
                    // confirmer = true asks the repository to overwrite, and conflit.versPc picks
                    // the direction. Both the dismiss path and Ignorer call ignorerConflit, so the
                    // dialog closes only once the conflict leaves etat.conflits; the next one, if
                    // any, then shows.
                    portee.launch {
                        if (conflit.versPc) depot.imageVersPc(conflit.id, confirmer = true)
                        else depot.imageVersTelephone(conflit.id, confirmer = true)
                    }
                }) { Text("Remplacer") }
            },
            dismissButton = {
                TextButton({ depot.ignorerConflit(conflit) }) { Text("Ignorer") }
            },
            title = { Text("Conflit de pochette") },
            text = {
                val cote = if (conflit.versPc) "Le PC" else "Ce téléphone"
                Text("$cote a une pochette choisie plus récente pour « ${conflit.libelle} ». La remplacer ?")
            },
        )
    }
}

/** Le telephone scanne le QR du panneau Ma musique du PC, ou le texte y est colle. */
@Composable
private fun Appairage(appairer: (String) -> Unit) {
    // Kept across recompositions so a scanned value stays visible and editable in the text field.
    var texte by remember { mutableStateOf("") }
    val scanner = rememberLauncherForActivityResult(ScanContract()) { resultat ->
        resultat.contents?.let {
            texte = it
            // A successful scan pairs at once, without pressing Appairer.
            appairer(it)
        }
    }
    Text(
        "Sur le PC : Ma musique › 📱 Téléphone (ou Réglages › Téléphone), autorisez " +
            "les transferts puis « Appairer un téléphone ». Le téléphone et le PC " +
            "doivent être sur le même réseau local.",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(vertical = 8.dp),
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Card(Modifier.weight(1f)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Scanner le QR code", style = MaterialTheme.typography.titleMedium)
                Button({
                    // Restricts the scanner to QR codes, turns the beep off and lets the camera
                    // view rotate.
                    scanner.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .setPrompt("QR code du PC")
                            .setBeepEnabled(false)
                            .setOrientationLocked(false),
                    )
                }) { Text("Scanner") }
            }
        }
        Card(Modifier.weight(1f)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Ou coller le texte", style = MaterialTheme.typography.titleMedium)
                // The placeholder shows the expected hote:port:jeton shape, but the text is passed
                // to appairer unchanged.
                OutlinedTextField(
                    texte,
                    { texte = it },
                    Modifier
                        .fillMaxWidth()
                        .testTag("transfert-texte"),
                    placeholder = { Text("hote:port:jeton") },
                    maxLines = 4,
                )
                // Enabled only for non-blank text, so whitespace alone cannot start a pairing.
                Button(
                    { appairer(texte) },
                    Modifier.testTag("transfert-appairer"),
                    enabled = texte.isNotBlank(),
                ) { Text("Appairer") }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Transferts(etat: EtatTransfert) {
    val contexte = LocalContext.current
    val radios = contexte.radios
    val depot = radios.transfert
    val portee = rememberCoroutineScope()
    // The state holder itself goes to TransfertsOnglets, which thereby can change the selected
    // tab. onglet reads it for the tab row and the content switch.
    val ongletEtat = remember { mutableIntStateOf(0) }
    val onglet by ongletEtat
    val pc = etat.pc
    // Resume : PC appaire, compteurs de la comparaison et calcul d'empreintes en cours.
    Text(
        "PC : ${pc?.nom ?: ""} (${pc?.hote}:${pc?.port})" +
            etat.comparaison?.let {
                " · ${it.identiques} identiques · ${it.doublons.size} doublons"
            }.orEmpty() +
            if (etat.calculEnCours) " · empreintes en cours sur le PC" else "",
        style = MaterialTheme.typography.bodySmall,
    )
    PrimaryTabRow(selectedTabIndex = onglet) { TransfertsOnglets(ongletEtat) }
    // A running task disables every action button in both columns.
    val occupe = etat.occupe != null
    Row(
        Modifier
            .fillMaxSize()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tab 0 compares tracks; any other index shows images.
        if (onglet == 0) {
            // Les doublons (contenu different) restent listes cote PC, meme hors
            // de la liste des morceaux presents sur le PC seulement.
            val pcSeul = etat.comparaison?.pcSeulement?.toSet()
            // Sets make the membership tests in the filters constant-time. With no comparison yet,
            // the filter's return@filter true keeps every item, so both full libraries show until
            // a comparison arrives.
            val telSeul = etat.comparaison?.appareilSeulement?.toSet()
            // Only the second element of each duplicate pair is used, matched against PC track
            // ids. For example, a pair whose second is "a1" keeps PC track "a1" listed even when
            // it is missing from pcSeulement.
            val doublons = etat.comparaison?.doublons?.map { it.second }?.toSet().orEmpty()
            Colonne(
                "Sur le PC seulement",
                etat.musiquesPc.filter { it.id in (pcSeul ?: return@filter true) || it.id in doublons },
                { it.id },
                { it.nom },
                {
                    // For a duplicate, the warning replaces the size.
                    if (it.id in doublons) "doublon (contenu différent)"
                    else libelleTaille(it.taille)
                },
                "→ Téléphone",
                occupe,
                Modifier.weight(1f).fillMaxHeight().testTag("col-pc"),
            ) { portee.launch { depot.versTelephone(it.id) } }
            // Same filter rule as the PC column, but without the duplicate exception.
            Colonne(
                "Sur le téléphone seulement",
                etat.musiquesAppareil.filter { it.id in (telSeul ?: return@filter true) },
                { it.id },
                { it.nom },
                {
                    // Flags phone tracks whose SHA-256 is not known yet.
                    libelleTaille(it.taille) +
                        if (it.sha256 == null) " · empreinte inconnue" else ""
                },
                "→ PC",
                occupe,
                Modifier.weight(1f).fillMaxHeight().testTag("col-tel"),
            ) { portee.launch { depot.versPc(it.id) } }
        } else {
            // A chosen cover is shown as artist – title. A cache cover is shown by its URL, or an
            // empty label when the URL is null.
            Colonne(
                "Images du PC",
                etat.imagesPc,
                { it.id },
                { image -> if (image.source == "choisie") "${image.artiste} – ${image.titre}" else image.url.orEmpty() },
                { image ->
                    (if (image.source == "choisie") "pochette choisie" else "jaquette du cache") +
                        " · " + libelleTaille(image.taille)
                },
                "→ Téléphone",
                occupe,
                Modifier.weight(1f).fillMaxHeight().testTag("col-img-pc"),
            ) { portee.launch { depot.imageVersTelephone(it.id) } }
            // Phone images are keyed by cle rather than id, and that same cle is what imageVersPc
            // receives. Their detail has no size.
            Colonne(
                "Images du téléphone",
                etat.imagesAppareil,
                { it.cle },
                { image -> if (image.source == "choisie") "${image.artiste} – ${image.titre}" else image.url.orEmpty() },
                { image -> if (image.source == "choisie") "pochette choisie" else "jaquette du cache" },
                "→ PC",
                occupe,
                Modifier.weight(1f).fillMaxHeight().testTag("col-img-tel"),
            ) { portee.launch { depot.imageVersPc(it.cle) } }
        }
    }
}

/**
 * Draws a titled, counted list with one action button per row. The caller's lambdas supply each
 * row's key, label and detail text.
 */
@Composable
private fun <T> Colonne(
    titre: String,
    elements: List<T>,
    cle: (T) -> String,
    libelle: (T) -> String,
    detail: (T) -> String,
    action: String,
    occupe: Boolean,
    modifier: Modifier,
    onAction: (T) -> Unit,
) {
    Column(modifier) {
        Text("$titre (${elements.size})", style = MaterialTheme.typography.titleSmall)
        LazyColumn(Modifier.fillMaxSize()) {
            // cle must be unique within a list, because LazyColumn rejects duplicate item keys at
            // runtime.
            items(elements, key = cle) { element ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(libelle(element), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(detail(element), style = MaterialTheme.typography.bodySmall)
                    }
                    // Clicking passes the row's item to onAction; the click itself starts no
                    // coroutine.
                    Button({ onAction(element) }, enabled = !occupe) {
                        Text(action, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Uses binary units. For example, 1_572_864 gives 1.5 Mo, formatted in the default locale so it
 * may read 1,5 Mo. 1_536 gives 1 Ko by integer division, and 500 gives 500 o. Any value below
 * 1_024, including zero or negative ones, falls to the last branch.
 */
private fun libelleTaille(octets: Long): String = when {
    octets >= 1_048_576 -> "%.1f Mo".format(octets / 1_048_576.0)
    octets >= 1_024 -> "${octets / 1_024} Ko"
    else -> "$octets o"
}
