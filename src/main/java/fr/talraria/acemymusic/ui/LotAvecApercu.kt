/*
 * Shows one cleanup type's findings from the health report, optionally limited to one folder, and
 * lets the user tick them, preview the resulting corrections and apply them as a batch. The screen
 * reads app-level state flows: the report, the local file sheets, any interrupted batch and the
 * grouping option. Ticks are kept locally as overrides keyed by constat. Applying runs in a
 * coroutine over the distinct file ids, in chunks of 100, and asks for consent before each chunk.
 * After each chunk it stores the ids still to do, so a refused run can be resumed under the same
 * series; a summary is finally passed to retour.
 */
package fr.talraria.acemymusic.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.coeur.menage.Constat
import fr.talraria.acemymusic.coeur.menage.Correction
import fr.talraria.acemymusic.coeur.menage.SanteBibliotheque
import fr.talraria.acemymusic.coeur.menage.TypeMenage
import fr.talraria.acemymusic.coeur.menage.minutes
import fr.talraria.acemymusic.donnees.DepotRangement
import fr.talraria.acemymusic.radios
import kotlinx.coroutines.launch

/** Clé d’un constat : son type et ses identifiants de fichiers. */
internal fun Constat.cle(): String = "${type.name}:${ids.joinToString(",")}"

/** Une ligne de l’aperçu d’une correction. */
internal fun ligneApercu(c: Correction, nom: (Long) -> String): String = when (c) {
    is Correction.Tags -> "${nom(c.id)} : ${
        c.apres.entries.joinToString(" · ") {
            "${it.key.libelle} ${c.avant[it.key]?.toString()?.takeIf(String::isNotBlank) ?: "—"} → ${it.value ?: "—"}"
        }
    }"
    is Correction.Nom -> "${c.nomAvant} → ${
        (if (!c.dossierApres.equals(c.dossierAvant, true)) "${c.dossierApres}/" else "") +
            c.nomApres
    }"
    is Correction.Corbeille ->
        "corbeille : ${if (c.dossier.isNotBlank()) "${c.dossier}/" else ""}${c.nom} (${c.raison})"
    is Correction.Pochette -> "${nom(c.id)} : pochette décidée intégrée"
    is Correction.Duree ->
        "${nom(c.id)} : durée ${minutes(c.avantMs)} → ${minutes(c.apresMs)} " +
            "(en-tête réécrit, son inchangé)"
}

/**
 * Cochage et application par lots : liste des constats d’un type de ménage, aperçu des
 * corrections cochées, puis application avec progression.
 */
@Composable
fun LotAvecApercu(
    type: TypeMenage,
    dossier: String? = null,
    retour: (String?) -> Unit,
) {
    val app = LocalContext.current.radios
    // The report stays null until an analysis has produced one, and the empty list then reads as a
    // waiting message rather than as nothing to report.
    val bilan by app.menage.bilan.collectAsStateWithLifecycle()
    val fiches by app.locaux.fiches.collectAsStateWithLifecycle()
    // Lot interrompu, à reprendre s’il est de ce type.
    val enCours by app.menage.enCours.collectAsStateWithLifecycle()
    val regrouper by app.menage.regrouper.collectAsStateWithLifecycle()
    // Constats du type, restreints au dossier demandé s’il y en a un.
    val toutes = bilan?.de(type).orEmpty().let { constats ->
        if (dossier == null) constats
        else constats.filter { c ->
            c.ids.any { id -> fiches[id]?.let { DossiersBiblio.dans(it.dossier, dossier) } == true }
        }
    }
    // A stored batch is only taken up when its type name equals this type. Otherwise the run
    // starts fresh, with a new series and the Appliquer label.
    val cours = enCours?.takeIf { it.type == type.name }
    // Filtre de sorte : il survit à la rotation.
    var sorte by rememberSaveable { mutableStateOf("") }
    // Cochage explicite par clé de constat ; sans entrée, le cochage par défaut s’applique.
    var coches by remember { mutableStateOf(emptyMap<String, Boolean>()) }
    // These plain remembered values hold the dialog flag, the progress and the message line, which
    // is shown above the buttons.
    var apercuOuvert by remember { mutableStateOf(false) }
    // Avancement (faits, total) de l’application en cours.
    var avancement by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // The consent helper is queried once per chunk inside appliquer, before anything for that
    // chunk is written.
    val accord = rememberAccordSysteme()
    val portee = rememberCoroutineScope()

    // Un constat sans correction n’est jamais coché ; en reprise, le sont ceux qui ont encore
    // des fichiers restants.
    fun coche(constat: Constat): Boolean =
        constat.corrections.isNotEmpty() &&
            (coches[constat.cle()] ?: if (cours != null) constat.ids.any { it in cours.restants } else constat.coche)

    // The sort filter only narrows what is displayed; it never changes which constats end up in
    // the batch.
    val visibles = toutes.filter { sorte.isEmpty() || it.sorte == sorte }
    // Le cochage porte sur tous les constats, quel que soit le filtre de sorte.
    val lot = toutes.filter { coche(it) }
    // Several corrections can target the same file, so callers deduplicate the ids taken from this
    // list before counting files.
    val apercu = SanteBibliotheque.corrections(lot)
    // Files missing from the sheets are named by their id, for example "fichier 42", in the
    // preview and in the list.
    val nom = { id: Long -> (fiches[id]?.nom ?: "fichier $id") }

    /** Applique le lot en tâche de fond, par paquets de 100 fichiers, en notant l’avancement pour une reprise. */
    fun appliquer() {
        // Duplicate ids collapse here: corrections on ids 5, 5 and 9 give [5, 9]. An empty list
        // returns before any coroutine is launched.
        val ids = apercu.map { it.id }.distinct()
        if (ids.isEmpty()) return
        portee.launch {
            // A resumed run keeps the stored series, so both runs are journaled together; only a
            // fresh run asks the journal for a new one.
            val serie = cours?.serie ?: app.journal.nouvelleSerie()
            var restants = ids
            // The pending batch is stored before the first write. On resume, total keeps the
            // stored value, while the progress bar counts only this run's ids.
            app.menage.noterEnCours(LotEnCoursDe(serie, type, restants, cours?.total ?: ids.size))
            var fichiers = 0
            // The second element of each left-aside pair is what the summary quotes as the reason,
            // using the first one only.
            val laisses = mutableListOf<Pair<*, *>>()
            val vides = mutableListOf<Any?>()
            avancement = 0 to ids.size
            // For example, 250 ids are processed as chunks of 100, 100 and 50, each filtering the
            // preview down to its own corrections.
            for (paquet in ids.chunked(100)) {
                val concernees = apercu.filter { it.id in paquet }
                val corbeilles = concernees.filterIsInstance<Correction.Corbeille>()
                val aAccorder = app.lots.aAccorder(concernees)
                // Trash consent is only requested when the chunk holds trash corrections. Because
                // of short-circuiting, a refusal there skips the write consent request entirely.
                val accorde = (corbeilles.isEmpty() ||
                    accord.accord(app.lots.demandeCorbeille(corbeilles.map { it.id }, true))) &&
                    accord.ecriture(app, aAccorder)
                // A refusal stops the coroutine without clearing the stored batch, so the
                // remaining ids stay recorded and the button offers to resume.
                if (!accorde) {
                    avancement = null
                    // Below API 30 the message names the Android version needed; otherwise it
                    // gives how many files remain for a resume.
                    info = if (Build.VERSION.SDK_INT < 30) {
                        "Android 11 ou plus est nécessaire pour écrire dans les fichiers."
                    } else {
                        "Refusé : ${restants.size} fichier(s) restent à traiter (« Reprendre »)."
                    }
                    return@launch
                }
                // Trash corrections are only recorded after consent, and each one counts as a
                // processed file in the summary.
                if (corbeilles.isNotEmpty()) {
                    app.lots.noterCorbeille(corbeilles, serie)
                    fichiers += corbeilles.size
                }
                // This is how many ids earlier chunks finished. With 250 ids, during the second
                // chunk it is 100, so a callback of 30 shows 130 of 250.
                val deja = ids.size - restants.size
                // Trash corrections are excluded from this call because noterCorbeille above has
                // already handled them.
                val resultat = app.lots.appliquer(concernees.filter { it !is Correction.Corbeille }, serie) { n ->
                    avancement = (deja + n).coerceAtMost(ids.size) to ids.size
                }
                fichiers += resultat.faits
                laisses.addAll(resultat.laisses)
                vides.addAll(resultat.vides)
                // The stored remainder shrinks by the whole chunk, whatever the per-file outcome,
                // and is saved again right after.
                restants = restants - paquet.toSet()
                app.menage.noterEnCours(LotEnCoursDe(serie, type, restants, cours?.total ?: ids.size))
                avancement = (ids.size - restants.size) to ids.size
            }
            // The pending batch is only cleared once every chunk has gone through.
            app.menage.noterEnCours(null)
            // The count returned here is mentioned in the summary only when it is above zero.
            val lies = app.lots.rapprocher(ids)
            avancement = null
            // The summary starts with the capitalised type label and the processed count, adds the
            // optional parts in a fixed order and ends with a full stop.
            retour(buildString {
                append("${type.libelle.replaceFirstChar { it.uppercase() }} : $fichiers fichier(s) traité(s)")
                if (laisses.isNotEmpty()) append(", ${laisses.size} laissé(s) (${laisses.first().second})")
                if (lies > 0) append(" · $lies titre(s) entendu(s) retrouvé(s)")
                if (vides.isNotEmpty()) append(" · ${vides.size} dossier(s) vide(s) supprimé(s)")
                append(".")
            })
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { retour(null) }, Modifier.testTag("lot-retour")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
            }
            Text(
                type.libelle.replaceFirstChar { it.uppercase() } +
                    (dossier?.let { " · dossier ${DossiersBiblio.libelle(it, false)}" } ?: ""),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // Messages from undoing the last batch go to the same info line as this screen's own
            // messages.
            AnnulerDernierLot({ info = it }, true)
        }
        // Badges de sorte, affichés seulement s’il y en a plusieurs.
        val sortes = toutes.map { it.sorte }.filter { it.isNotEmpty() }.groupingBy { it }.eachCount()
        // Sorts are counted only among constats with a non-empty sort, and chips appear only for
        // two or more distinct sorts. The "Toutes" count still includes constats without a sort.
        if (sortes.size > 1) LazyRow(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                FilterChip(
                    selected = sorte.isEmpty(),
                    onClick = { sorte = "" },
                    label = { Text("Toutes (${toutes.size})") },
                )
            }
            for ((libelle, effectif) in sortes) item {
                FilterChip(
                    selected = sorte == libelle,
                    onClick = { sorte = libelle },
                    label = { Text("$libelle ($effectif)") },
                )
            }
        }
        // Each of these three cleanup types gets its own header above the list; the other types
        // get none.
        if (type == TypeMenage.NOMS) OptionsRanger(regrouper) { app.menage.regrouper(it) }
        if (type == TypeMenage.DUREES) EnteteDurees(toutes)
        if (type == TypeMenage.MIGRATION) EnteteMigrationRangee(toutes)
        Box(Modifier.weight(1f)) {
        Grille(340) {
            if (visibles.isEmpty()) pleineLargeur {
                Text(if (bilan == null) "Analyse en cours…" else "Rien à signaler.")
            }
            // Items are keyed by the constat key, so ticks and positions follow a constat when the
            // list changes.
            items(visibles.size, key = { visibles[it].cle() }) { i ->
                val constat = visibles[i]
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The box shows the effective tick, which is an override or else the
                        // default. It is disabled when there is nothing to correct, and each
                        // toggle stores an explicit override.
                        Checkbox(
                            checked = coche(constat),
                            enabled = constat.corrections.isNotEmpty(),
                            onCheckedChange = { v -> coches = coches + (constat.cle() to v) },
                        )
                        Text(
                            constat.ids.joinToString(" · ") { fiches[it]?.nom ?: "fichier $it" },
                            Modifier.weight(1f),
                        )
                    }
                    // A duration constat also shows its case, the file's sheet and its actions.
                    if (type == TypeMenage.DUREES) ConstatDuree(constat) { info = it }
                }
            }
        }
        }
        // The footer with counts and actions only appears for types whose corrige flag is set.
        if (type.corrige) Surface(tonalElevation = 3.dp) {
            Column(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The divisor is at least one, so a zero total gives an empty bar instead of
                // dividing by zero.
                avancement?.let { (fait, total) ->
                    LinearProgressIndicator(
                        progress = { fait.toFloat() / total.coerceAtLeast(1) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                info?.let {
                    Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Files are counted the same way appliquer builds its id list, so this count
                // matches what a run will process.
                val n = apercu.map { it.id }.distinct().size
                Text("$n fichier${if (n > 1) "s" else ""} · ${lot.size} groupe${if (lot.size > 1) "s" else ""}",
                    Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                OutlinedButton(onClick = { apercuOuvert = true },
                    Modifier.testTag("lot-apercu"),
                    enabled = n > 0,
                ) { Text("Aperçu") }
                // The button stays disabled while a run is in progress, which prevents a second
                // launch.
                Button(
                    onClick = { appliquer() },
                    Modifier.testTag("lot-appliquer"),
                    enabled = n > 0 && avancement == null,
                ) { Text(if (cours != null) "Reprendre" else "Appliquer") }
            }
            }
        }
    }
    if (apercuOuvert) {
        AlertDialog(
            onDismissRequest = { apercuOuvert = false },
            confirmButton = {
                TextButton(onClick = { apercuOuvert = false; appliquer() }, enabled = avancement == null) {
                    Text("Appliquer")
                }
            },
            dismissButton = { TextButton(onClick = { apercuOuvert = false }) { Text("Retour") } },
            title = { Text("Aperçu (${apercu.size})") },
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item { Text("Ce qui sera fait si vous appliquez :") }
                    // Each correction gets one line, built by ligneApercu with the same file-name
                    // fallback as the list.
                    items(apercu) { c -> Text(ligneApercu(c, nom)) }
                }
            },
        )
    }
}

/** Avancement d’un lot, tel que noté pour une reprise. */
private fun LotEnCoursDe(serie: Long, type: TypeMenage, restants: List<Long>, total: Int) =
    fr.talraria.acemymusic.coeur.menage.LotEnCours(serie, type.name, restants, total)

/** Options du rangement par noms : regroupement et identification des fichiers sans tags. */
@Composable
private fun OptionsRanger(regrouper: Boolean, onRegrouper: (Boolean) -> Unit) {
    val context = LocalContext.current
    // This progress state drives both the label and the enabled state of the identify button.
    val ranger by context.radios.rangement.avancement.collectAsStateWithLifecycle()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = regrouper, onCheckedChange = onRegrouper,
            Modifier.testTag("ranger-regrouper"))
        Text("Regrouper dans « Music/acemymusic » (Artiste / Année - Album)",
            Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        // Identification is scheduled through DepotRangement. It is only offered when music access
        // is authorised and no identification is running.
        TextButton(
            onClick = { DepotRangement.planifier(context) },
            enabled = context.radios.musique.autorise() && !ranger.enCours,
        ) {
            // While running, the label shows analysed files over the total, for example 12/40.
            Text(if (ranger.enCours) "Identification ${ranger.analyses}/${ranger.total}" else "Identifier les sans tags")
        }
    }
}
