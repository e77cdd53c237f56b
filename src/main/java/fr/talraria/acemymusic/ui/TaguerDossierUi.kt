/*
 * Builds the Compose screen where a folder tagging analysis is reviewed and its proposed tags are
 * written. FeuilleTaguerDossier follows the open flag of app.taguerDossier and shows
 * EcranTaguerDossier in a full-screen dialog. That screen collects the analysis, the running flag,
 * the file catalogue and the journal version as state. It sorts files into Colonne columns drawn
 * by ColonneTaguer and LigneTaguer, and passes the write options to PiedTaguer. Writing runs in a
 * coroutine that asks for system consent for each 100-file chunk and then calls
 * app.taguerDossier.ecrire. Undo sends the journal operations of the analysis series to
 * app.lots.annuler, and destinationCommune reduces the destination folders to their shared path
 * prefix for the banner.
 */
package fr.talraria.acemymusic.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.coeur.LotTagsDossier
import fr.talraria.acemymusic.coeur.TagsDossier.Classement
import fr.talraria.acemymusic.coeur.TagsDossier.Colonne
import fr.talraria.acemymusic.donnees.FichierIndexe
import kotlinx.coroutines.launch

@Composable
fun FeuilleTaguerDossier() {
    val context = LocalContext.current
    val app = context.radios
    // Keyed on Unit, so reprendre runs once while this composable stays in composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { app.taguerDossier.reprendre() }
    val ouvert by app.taguerDossier.ouvert.collectAsStateWithLifecycle()
    // While the flag is false the dialog leaves composition, and with it all state remembered by
    // EcranTaguerDossier, including ticks, summary and the two saveable options.
    if (!ouvert) return
    DialoguePleinEcran(
        onDismissRequest = { app.taguerDossier.fermer() },
        contentTestTag = "taguer-dossier",
    ) { EcranTaguerDossier(app) }
}

/**
 * Owns all the screen's transient state: the ticks, write progress, summary and banner. It derives
 * the list to write from them on every recomposition, so a tick change immediately updates the
 * button count.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EcranTaguerDossier(app: RadiosApp) {
    val analyseOpt by app.taguerDossier.analyse.collectAsStateWithLifecycle()
    val enCours by app.taguerDossier.enCours.collectAsStateWithLifecycle()
    val fiches by app.locaux.fiches.collectAsStateWithLifecycle()
    // Used only as a key, so the undo operations are recomputed whenever the journal version
    // moves.
    val version by app.journal.version.collectAsStateWithLifecycle()
    // L'analyse est actualisée à chaque changement du catalogue.
    LaunchedEffect(fiches) { app.taguerDossier.actualiser() }
    // With no analysis yet, only a placeholder is drawn and the composable returns early, so none
    // of the state or layout below exists.
    val analyse =
        analyseOpt ?: run {
            Text("Aucune analyse.", modifier = Modifier.padding(16.dp))
            return
        }
    // Les coches choisies valent pour une analyse : on les jette si l'analyse change.
    val choix = remember(analyse.cle, analyse.le) { mutableStateOf<Map<Long, Boolean>>(emptyMap()) }
    // (faits, total) de l'écriture en cours, null hors écriture.
    val ecriture = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Le bandeau du dernier « Ranger » (n fichiers, dossier) et le bilan de la dernière écriture.
    val ranges = remember { mutableStateOf<Pair<Int, String>?>(null) }
    val bilan = remember { mutableStateOf<String?>(null) }
    // These two options survive configuration changes through rememberSaveable, unlike the ticks
    // and the summary. Moving starts off and covers start on.
    val ranger = rememberSaveable { mutableStateOf(false) }
    val pochette = rememberSaveable { mutableStateOf(true) }
    // systeme.ecriture(app, ids) reports whether write consent was granted for those ids, and it
    // is called before any file in them is written or undone.
    val systeme = rememberAccordSysteme()
    val scope = rememberCoroutineScope()
    // An explicit user tick wins, then the analysis default, then false. For example, a result
    // with coche = true and no entry in choix shows ticked; once the user unticks it, choix holds
    // false and it stays unticked.
    val coche = { l: Long -> choix.value[l] ?: (analyse.resultat(l)?.coche ?: false) }
    // Keeps analyse.ids order and requires a proposition, a column other than NON_IDENTIFIES, and
    // a tick. A ticked row in A_VERIFIER therefore still counts, even though only SURS rows show a
    // checkbox.
    val aTaguer =
        analyse.ids.filter { l ->
            val r = analyse.resultat(l)
            r?.proposition != null && r.laColonne != Colonne.NON_IDENTIFIES && coche(l)
        }
    // The journal is scanned again only when its version or the analysis series changes. A
    // non-empty result is what shows the undo button.
    val operations = remember(version, analyse.serie) { LotTagsDossier.operationsDuLot(app.journal.toutes(), analyse.serie) }

    // For a folder analysis (key "dossier:<path>"), every catalogue file that DossiersBiblio.dans
    // places under that path is passed. This can include files not in analyse.ids. Any other key
    // passes just the analysis ids.
    fun inclureControles(brut: Boolean) {
        val chemins =
            if (analyse.cle.startsWith("dossier:")) {
                fiches.values
                    .filter { f -> DossiersBiblio.dans(f.dossier, analyse.cle.removePrefix("dossier:")) }
                    .map { f -> f.id }
            } else {
                analyse.ids
            }
        app.taguerDossier.inclureControles(brut, chemins)
    }

    // Écrire les cochés : un accord système puis l'écriture, par lots de 100 fichiers.
    fun ecrire() {
        // The list and the move option are copied at click time, so ticks or toggles made while
        // the coroutine runs do not change this write.
        val lot = aTaguer
        // Nothing ticked means nothing to do. The footer button is already disabled in that case
        // because n is 0.
        if (lot.isEmpty()) return
        val avecRanger = ranger.value
        scope.launch {
            // All chunks of this click are recorded under one new series taken from the journal.
            val serie = app.journal.nouvelleSerie()
            var faits = 0
            var nbRanges = 0
            var absents = 0
            val laisses = ArrayList<Pair<Long, String>>()
            val vides = ArrayList<String>()
            val nonRanges = ArrayList<String>()
            val destinations = ArrayList<String>()
            var echecAccord: String? = null
            // A non-null progress pair disables the Écrire button until the loop ends. The
            // previous moved banner is hidden at the same time.
            ecriture.value = 0 to lot.size
            ranges.value = null
            // i is the chunk index, so i * 100 files precede chunk i. For example, 250 files give
            // chunks of 100, 100 and 50 starting at 0, 100 and 200.
            for ((i, tranche) in lot.chunked(100).withIndex()) {
                val accord = systeme.ecriture(app, tranche)
                // On a refusal at chunk i, lot.size - i * 100 files remain; 250 files refused at i
                // = 1 gives 150. Below API 30 the message names the required version instead of a
                // count.
                if (!accord) {
                    // Refusé : le reste du lot n'est ni écrit ni rangé, on le dit et on s'arrête.
                    echecAccord =
                        if (Build.VERSION.SDK_INT < 30) {
                            "Android 11 ou plus est nécessaire pour écrire dans les fichiers"
                        } else {
                            "${lot.size - i * 100} fichier(s) refusés par Android, ni écrits ni rangés"
                        }
                    // When moving was requested on API 30 or later, each remaining file gets a
                    // reason in nonRanges, which goes to LotTagsDossier.resume. The separate
                    // refusal clause is then cleared.
                    if (avecRanger && Build.VERSION.SDK_INT >= 30) {
                        repeat(lot.size - i * 100) {
                            nonRanges.add("accord Android refusé, non écrit")
                        }
                        echecAccord = null
                    }
                    // Chunks after a refused one are neither asked about nor written.
                    break
                }
                // The callback counts files within the chunk; adding base turns that into lot
                // progress. For example, f = 30 in the third chunk shows 230 of 250.
                val base = i * 100
                val bil =
                    app.taguerDossier.ecrire(tranche, serie, avecRanger, pochette.value) { f ->
                        ecriture.value = (base + f) to lot.size
                    }
                // Per-chunk tallies are summed so one summary covers the whole click.
                faits += bil.faits
                nbRanges += bil.ranges
                absents += bil.absents
                laisses.addAll(bil.laisses)
                vides.addAll(bil.vides)
                nonRanges.addAll(bil.nonRanges)
                destinations.addAll(bil.destinations)
            }
            // Clearing progress hides the footer bar and enables the button again.
            ecriture.value = null
            // Les fichiers écrits sont décochés.
            choix.value = choix.value + lot.associateWith { false }
            // Starts from LotTagsDossier.resume, then adds optional clauses: removed empty
            // folders, ignored absent files, and the first left-over file with its catalogue name
            // when known and its reason. It ends with a period, for example "…, 1 absent(s)
            // ignoré(s) ; 3 laissé(s) : a.mp3, reason."
            bilan.value =
                buildString {
                    append(
                        LotTagsDossier.resume(
                            ecrits = faits,
                            ranges = nbRanges,
                            nonRanges = nonRanges,
                            ranger = avecRanger,
                        ),
                    )
                    if (vides.isNotEmpty()) append(", ${vides.size} dossier(s) vide(s) supprimé(s)")
                    if (absents > 0) append(", $absents absent(s) ignoré(s)")
                    if (laisses.isNotEmpty()) {
                        append(" ; ${laisses.size} laissé(s) : ${fiches[laisses.first().first]?.nom?.let { "$it, " } ?: ""}${laisses.first().second}")
                    }
                    echecAccord?.let { append(" ; $it") }
                    append(".")
                }
            // Le bandeau des rangés montre le dossier d'arrivée commun.
            if (nbRanges > 0) ranges.value = nbRanges to destinationCommune(destinations.distinct())
        }
    }

    // Défaire le dernier lot écrit : accord d'écriture sur ses fichiers, puis annulation par le dépôt.
    suspend fun appliquerAnnulation() {
        if (!systeme.ecriture(app, operations.map { it.id }.distinct())) return
        bilan.value = app.lots.annuler(operations)
    }

    // From top to bottom: header, column area taking all remaining height through weight(1f),
    // optional moved banner, and footer.
    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Taguer : ${analyse.libelle}",
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = { app.taguerDossier.fermer() },
                    modifier = Modifier.testTag("taguer-fermer"),
                ) { Text("Fermer") }
            }
            // "Finished" takes precedence over "running", which takes precedence over "stopped".
            // The request counts follow, and the MusicBrainz count appears only when above zero.
            Text(
                text =
                    buildString {
                        if (analyse.finie) {
                            append("Analyse finie · ")
                        } else if (enCours) {
                            append("Analyse en cours · ")
                        } else if (analyse.annulee) {
                            append("Analyse arrêtée · ")
                        }
                        append(
                            analyse.progression +
                                "" +
                                "${analyse.requetes} requête(s) AcoustID" +
                                (if (analyse.requetesMb > 0) ", ${analyse.requetesMb} MusicBrainz" else "") +
                                ", le reste du cache · rien n'est écrit sans « Écrire »",
                        )
                    },
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("taguer-progression"),
            )
            // Singular and plural are chosen by count: 1 gives "1 fichier retiré car absent" and 3
            // gives "3 fichiers retirés car absents".
            if (analyse.retires > 0) {
                Text(
                    "${analyse.retires} fichier" +
                        if (analyse.retires > 1) "s retirés car absents" else " retiré car absent",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("taguer-retires"),
                )
            }
            // Shown only until the analysis finishes. coerceAtLeast(1) keeps an empty id list from
            // dividing by zero, so 0 ids gives 0 / 1.
            if (!analyse.finie) {
                LinearProgressIndicator(
                    progress = {
                        (analyse.faits.toFloat() / analyse.ids.size.coerceAtLeast(1))
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                // At most one control is shown: stop while running, resume when stopped before the
                // end, and nothing once finished and idle.
                if (enCours) {
                    OutlinedButton(
                        onClick = { app.taguerDossier.annuler() },
                        modifier = Modifier.testTag("taguer-annuler"),
                    ) { Text("Arrêter l'analyse") }
                } else if (!analyse.finie) {
                    OutlinedButton(
                        onClick = { app.taguerDossier.continuer() },
                        modifier = Modifier.testTag("taguer-reprendre"),
                    ) { Text("Reprendre l'analyse") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The box reflects the analysis flag rather than local state, so it changes
                    // only after app.taguerDossier applies inclureControles.
                    Checkbox(
                        checked = analyse.inclureControles,
                        onCheckedChange = { inclureControles(it) },
                        modifier = Modifier.testTag("taguer-inclure"),
                    )
                    Text(
                        "Inclure les fichiers déjà contrôlés" +
                            if (analyse.exclus > 0) " (${analyse.exclus} exclus)" else "",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Les colonnes : côte à côte sur un écran large, empilées sinon. Chaque colonne défile
        // seule — elle est son propre LazyColumn ; le parent ne défile jamais (un verticalScroll
        // donnerait une hauteur infinie à la liste et planterait).
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Wide screens (600 dp or more) split the width equally between columns. Narrow
            // screens stack them, each taking an equal share of the height.
            if (maxWidth >= 600.dp) {
                Row(modifier = Modifier.fillMaxSize()) {
                    // Both layouts pass the same callbacks: one adds or overrides a single tick,
                    // the other sets the same value for every id it receives.
                    Colonne.entries.forEach { colonne ->
                        ColonneTaguer(
                            app,
                            analyse,
                            colonne,
                            fiches,
                            coche,
                            { l, v -> choix.value = choix.value + (l to v) },
                            { ids, v -> choix.value = choix.value + ids.associateWith { v } },
                            Modifier.weight(1f).fillMaxHeight().padding(8.dp),
                        )
                    }
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Colonne.entries.forEach { colonne ->
                        ColonneTaguer(
                            app,
                            analyse,
                            colonne,
                            fiches,
                            coche,
                            { l, v -> choix.value = choix.value + (l to v) },
                            { ids, v -> choix.value = choix.value + ids.associateWith { v } },
                            Modifier.fillMaxWidth().weight(1f).padding(8.dp),
                        )
                    }
                }
            }
        }
        // Only present after a write that moved at least one file. The pair holds the count and
        // the shared destination.
        ranges.value?.let { (n, dossier) ->
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("taguer-ranges"),
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "$n fichier${if (n > 1) "s rangés" else " rangé"} dans $dossier",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Ferme le parcours, puis ouvre la bibliothèque sur le dossier d'arrivée.
                    TextButton(
                        onClick = {
                            app.taguerDossier.fermer()
                            ouvrirDossier(dossier)
                        },
                        modifier = Modifier.testTag("taguer-voir-ranges"),
                    ) { Text("Voir") }
                }
            }
        }

        // ── Pied des écritures : options, bouton, bilan, annulation. ──
        PiedTaguer(
            ranger = ranger.value,
            changerRanger = { ranger.value = it },
            pochette = pochette.value,
            changerPochette = { pochette.value = it },
            n = aTaguer.size,
            ecriture = ecriture.value,
            bilan = bilan.value,
            annulable = operations.isNotEmpty(),
            ecrire = { ecrire() },
            annulerLot = { scope.launch { appliquerAnnulation() } },
        )
    }
}

/** Le pied des écritures : options, bouton « Écrire », bilan et annulation du dernier lot. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PiedTaguer(
    ranger: Boolean,
    changerRanger: (Boolean) -> Unit,
    pochette: Boolean,
    changerPochette: (Boolean) -> Unit,
    n: Int,
    ecriture: Pair<Int, Int>?,
    bilan: String?,
    annulable: Boolean,
    ecrire: () -> Unit,
    annulerLot: () -> Unit,
) {
    // Holds no state: every value and every change comes from the caller, so the screen decides
    // what ticking an option does.
    Surface(modifier = Modifier.fillMaxWidth().testTag("taguer-pied"), tonalElevation = 3.dp) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The bar appears only while a write is running, and its total is coerced to at
                // least 1 to avoid dividing by zero.
                if (ecriture != null) {
                    val (fait, total) = ecriture
                    LinearProgressIndicator(
                        progress = { fait.toFloat() / total.coerceAtLeast(1) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                bilan?.let { Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("taguer-bilan")) }

                // Les deux cases et le bouton s'enroulent sur la largeur disponible.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    maxItemsInEachRow = 2,
                ) {
                    // The title and explanation depend on n: "tag and move" when files are ticked,
                    // "tidy this folder" when none are.
                    CaseOption(
                        coche = ranger,
                        onChange = changerRanger,
                        titre =
                            if (n > 0) {
                                "Taguer et déplacer"
                            } else {
                                "Ranger ce dossier"
                            },
                        explication =
                            if (n > 0) {
                                "le dossier aura forcément un nom, réservé au groupe — taguer d'abord pour lui donner un nom beau"
                            } else {
                                "réservé au groupe, et réversible tant qu'il est rangé — et qu'il l'est"
                            },
                        tag = "taguer-ranger",
                        modifier = Modifier.widthIn(min = 280.dp),
                    )
                    CaseOption(
                        coche = pochette,
                        onChange = changerPochette,
                        titre = "Pochette",
                        explication =
                            "l'image propose a un album qui n'en a pas encore ; obtenue gratuitement par un controle AcoustID deja "
                                + "paye (chanson jamais vue : +0,0002 couvre enregistrement + suivi)",
                        tag = "taguer-pochette",
                        modifier = Modifier.widthIn(min = 280.dp),
                    )
                    // Enabled only with at least one file to write and no write in progress, so a
                    // second write loop cannot start from this screen while one runs.
                    Button(
                        onClick = ecrire,
                        modifier =
                            Modifier.testTag("taguer-ecrire").widthIn(min = 300.dp),
                        enabled = n > 0 && ecriture == null,
                    ) {
                        // The label counts the files and mentions moving only when the move option
                        // is ticked.
                        Text(
                            if (ranger) {
                                "Écrire les $n tags et déplacer les fichiers"
                            } else {
                                "Écrire les $n tags"
                            },
                            maxLines = 2,
                            softWrap = true,
                        )
                    }
                }

                // Défaire le dernier lot écrit, s'il y en a un.
                if (annulable) {
                    // Appears only when the caller reports undoable operations. The undo itself
                    // runs in the caller's coroutine.
                    OutlinedButton(
                        onClick = annulerLot,
                        modifier = Modifier.testTag("taguer-annuler-ecritures").widthIn(min = 300.dp),
                    ) { Text("Défaire les tags") }
                }
            }
        }
    }
}

/** Une case d'option : la case, puis son titre et son explication. */
@Composable
internal fun CaseOption(
    coche: Boolean,
    onChange: (Boolean) -> Unit,
    titre: String,
    explication: String,
    tag: String,
    modifier: Modifier,
) {
    // The test tag sits on the Checkbox itself. The title keeps to one line and the explanation is
    // ellipsized after two.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = coche, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
        Column(verticalArrangement = Arrangement.Top) {
            Text(titre, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
            Text(
                explication,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Draws one column: a header with the count of analyse.colonne(colonne), column-specific actions,
 * then a lazily built list of rows. Ticks are read through coche and reported through onCoche and
 * onToute.
 */
@Composable
internal fun ColonneTaguer(
    app: RadiosApp,
    analyse: LotTagsDossier.Analyse,
    colonne: Colonne,
    fiches: Map<Long, FichierIndexe>,
    coche: (Long) -> Boolean,
    onCoche: (Long, Boolean) -> Unit,
    onToute: (List<Long>, Boolean) -> Unit,
    modifier: Modifier,
) {
    val ids = analyse.colonne(colonne)
    Column(
        modifier = modifier.testTag("colonne-${colonne.code}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("${colonne.titre} (${ids.size})", style = MaterialTheme.typography.titleSmall)
        Text(
            colonne.sousTitre,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        when (colonne) {
            // Tout cocher ou tout décocher la colonne.
            Colonne.SURS ->
                if (ids.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton(onClick = { onToute(ids, true) }) { Text("tout cocher") }
                        TextButton(onClick = { onToute(ids, false) }) { Text("tout décocher") }
                    }
                }
            Colonne.A_VERIFIER ->
                if (ids.isNotEmpty()) {
                    // Hands this column's ids to TaguerDossier.parcours for one-by-one review.
                    OutlinedButton(
                        onClick = { TaguerDossier.parcours(app, ids) },
                        modifier = Modifier.testTag("taguer-verifier"),
                    ) { Text("Contrôler ces ${ids.size} fichiers ›") }
                }
            Colonne.NON_IDENTIFIES ->
                if (ids.isNotEmpty()) {
                    // Deux voies : un parcours avec reconnaissance, ou la saisie.
                    Row(verticalAlignment = Alignment.Top) {
                        // The two buttons make the same call, except that this one sets
                        // reconnaitre = true.
                        OutlinedButton(
                            onClick = { TaguerDossier.parcours(app, ids, reconnaitre = true) },
                            modifier = Modifier.testTag("taguer-reconnaitre"),
                        ) { Text("les reconnaître ›") }
                        TextButton(
                            onClick = { TaguerDossier.parcours(app, ids) },
                            modifier = Modifier.testTag("taguer-saisir"),
                        ) { Text("les saisir ›") }
                    }
                }
        }
        // This list is the only thing that scrolls in the column. Keys are the ids, so rows keep
        // their identity as lists change, and the ids must be distinct because LazyColumn keys
        // must be unique.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A row is skipped, rendering nothing, when its id has no analysis result or no
            // catalogue entry.
            items(ids, key = { it }) { l ->
                val r = analyse.resultat(l) ?: return@items
                LigneTaguer(
                    f = fiches[l] ?: return@items,
                    r = r,
                    cochable = colonne == Colonne.SURS,
                    coche = coche(l),
                    cocher = { onCoche(l, it) },
                )
            }
        }
    }
}

/** Une ligne de proposition : le tag corrigé sur l'ancien, la raison, le MBID s'il existe. */
@Composable
private fun LigneTaguer(
    f: FichierIndexe,
    r: Classement,
    cochable: Boolean,
    coche: Boolean,
    cocher: (Boolean) -> Unit,
) {
    // With no proposition, only the file name and the reason are shown.
    val p = r.proposition
    Card(modifier = Modifier.fillMaxWidth().testTag("ligne-taguer")) {
        Row(modifier = Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (cochable && p != null) Checkbox(checked = coche, onCheckedChange = cocher)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(f.nom, style = MaterialTheme.typography.labelLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (p != null) {
                    // The current catalogue values of the four fields, used to compare against the
                    // proposed ones.
                    val actuels =
                        mapOf(
                            ChampTag.TITRE to f.titre,
                            ChampTag.ARTISTE to f.artiste,
                            ChampTag.ALBUM to f.album,
                            ChampTag.ANNEE to f.annee,
                        )
                    // Fields for which LotTagsDossier.valeur returns null are skipped. A blank
                    // current value is treated as empty, and when old and new are equal only the
                    // proposed value follows the label.
                    LotTagsDossier.CHAMPS.forEach { c ->
                        val apres = LotTagsDossier.valeur(p, c) ?: return@forEach
                        val avant = actuels[c]?.toString()?.takeIf { it.isNotBlank() } ?: ""
                        // Un champ déjà identique n'affiche que la valeur proposée.
                        Text(
                            "${c.libelle} : ${if (avant != apres.toString()) avant else ""}$apres",
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Only the first 8 characters are shown; take also accepts shorter strings.
                    r.mbid?.let { Text("MBID ${it.take(8)}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                // The reason uses the primary colour only for SURS rows.
                Text(
                    r.raison,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (r.laColonne == Colonne.SURS) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Only the first proposed cover is shown, as a 56 dp thumbnail loaded by Coil.
            p?.pochettes?.firstOrNull()?.let {
                // La pochette proposée.
                AsyncImage(model = it, contentDescription = "Pochette proposée", modifier = Modifier.size(56.dp))
            }
        }
    }
}

/** Le dossier d'arrivée d'un « Ranger » : le préfixe commun des dossiers résolus. */
fun destinationCommune(dossiers: List<String>): String {
    // With no destination, the fixed default folder is returned.
    if (dossiers.isEmpty()) return "Music/acemymusic"
    // Keeps the leading segments that every path shares, compared without case, in the spelling of
    // the first path. For example, "Music/Rock/A" and "music/rock/B" give "Music/Rock", and a
    // single path is returned whole.
    val parties = dossiers.first().split('/')
    val commun =
        dossiers.drop(1).fold(parties) { acc, d ->
            acc.zip(d.split('/')).takeWhile { (a, b) -> a.equals(b, ignoreCase = true) }.map { it.first }
        }
    // When no segment is shared the join is empty, and the same default folder is returned.
    return commun.joinToString("/").ifEmpty { "Music/acemymusic" }
}
