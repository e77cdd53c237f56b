/*
 * Shows the listening history of the personal radio as a grid, with a header of totals, a day
 * picker, two rankings and one card per play. HistoriqueMaRadioUi loads the entries whenever the
 * history's version changes, then filters them to the chosen day and derives the per-day counts
 * and statistics through HistoriqueMaRadioStats. The chosen day is kept as ISO text, written by
 * ListeDerniers through its choisir callback and parsed back on each composition. From the header,
 * exporter writes the current day's plays to a cached CSV file and hands it to a share sheet.
 * Picking a retention duration saves the setting and then purges older entries.
 */
package fr.talraria.acemymusic.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.DiffusionHistorique
import fr.talraria.acemymusic.coeur.HistoriqueMaRadioStats
import fr.talraria.acemymusic.donnees.HistoriqueMaRadio
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Formats a day as abbreviated French weekday, day number, abbreviated month and year, for the
 * header and the day list.
 */
private val JOUR = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.FRENCH)
/** Durées proposées pour conserver l'historique, en jours. */
private val DUREES = listOf(7, 30, 90, 365, 730, 1825, 3650)

@Composable
fun HistoriqueMaRadioUi() {
    val contexte = LocalContext.current
    val radios = contexte.getRadios()
    // The same history instance is kept across recompositions, so its version flow is collected
    // only once.
    val historique = remember { HistoriqueMaRadio.de(radios) }
    val version by historique.version.collectAsStateWithLifecycle()
    val conservationJours = radios.reglages.historiqueMaRadioJours.collectAsStateWithLifecycle()

    // Null means not loaded yet, which is distinct from an empty history.
    var entrees by remember { mutableStateOf<List<DiffusionHistorique>?>(null) }
    // Each change of version reloads every entry, so writes and purges show up without any manual
    // refresh.
    LaunchedEffect(version) { entrees = historique.entrees() }

    // La date sélectionnée survit à la recréation de l'écran.
    // Vide = aucun jour ouvert.
    val jourTexte = rememberSaveable { mutableStateOf("") }
    // An empty text means no day is chosen, and the statistics then cover every day; other text
    // must be ISO form, as produced by LocalDate.toString in ListeDerniers.
    val jour = jourTexte.value.ifEmpty { null }?.let(LocalDate::parse)
    // While loading, the lists and statistics below are computed from an empty list.
    val classees = entrees.orEmpty()
    // Each derived value is recomputed only when its inputs change: the day counts follow the
    // entries, and the statistics follow the filtered day.
    val ParJour = remember(classees) { HistoriqueMaRadioStats.jours(classees) }
    val duJour = remember(classees, jour) { HistoriqueMaRadioStats.duJour(classees, jour) }
    val stats = remember(duJour) { HistoriqueMaRadioStats.statistiques(duJour) }
    val scope = rememberCoroutineScope()

    Grille(320) {
        pleineLargeur {
            EnteteJours(duJour, scope, contexte, jour, stats, entrees)
        }
        item(content = JourCarte(jour, jourTexte, ParJour, radios, scope, historique, conservationJours))
        item(content = ClassementPlus(stats))
        item(content = ClassementMoins(stats))

        // The null check stops the empty message from flashing while the entries are still
        // loading.
        if (entrees != null && duJour.isEmpty()) {
            pleineLargeur {
                Text(
                    "Rien enregistré pour ce jour.", modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Only the first 500 plays are shown, but the header, the rankings and the export still
        // use the whole day.
        val affichees = duJour.take(500)
        // Lazy grid keys must be unique, so each key joins the start time and the file of one
        // play.
        items(affichees, key = { "${it.debut}${it.fichier}" }) { entree ->
            ItemHistorique(entree)
        }
    }
}

/** En-tête : le jour montré (ou tous), ses totaux, et le partage de ses écoutes en CSV. */
@Composable
private fun EnteteJours(
    duJour: List<DiffusionHistorique>,
    scope: CoroutineScope,
    contexte: Context,
    jour: LocalDate?,
    stats: HistoriqueMaRadioStats.Stats,
    entrees: List<DiffusionHistorique>?,
) {
    // Plural endings appear only above 1, so 0 and 1 stay singular, as in French.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(jour?.format(JOUR) ?: "Tous les jours", style = MaterialTheme.typography.titleMedium)
        Text(
            "${stats.ecoutes} écoute${if (stats.ecoutes > 1) "s" else ""} · ${stats.titres} titre${if (stats.titres > 1) "s" else ""} · " +
                "${stats.passes} passé${if (stats.passes > 1) "s" else ""} · ${duree(stats.dureeS)}",
            style = MaterialTheme.typography.bodySmall,
        )
        // The button stays off while loading or when the day has no plays; the export coroutine
        // runs in the screen's scope.
        OutlinedButton(
            onClick = { scope.launch { exporter(contexte, duJour, jour) } },
            enabled = entrees != null && duJour.isNotEmpty(),
        ) { Text("Partager en CSV") }
    }
}

/** Les jours enregistrés, à choisir, puis la durée de conservation de l'historique. */
@Composable
internal fun ListeDerniers(
    jour: LocalDate?,
    choisir: (String?) -> Unit,
    parJour: List<Pair<LocalDate, Int>>,
    radios: RadiosApp,
    scope: CoroutineScope,
    historique: HistoriqueMaRadio,
    conservationJours: Int,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Jours", style = MaterialTheme.typography.titleSmall)
        // Passing null clears the stored text, which switches the screen back to all days.
        TextButton(onClick = { choisir(null) }, enabled = jour != null) { Text("Tous les jours") }
        for ((j, n) in parJour) {
            // The entry for the day already shown is disabled, so choosing it again does nothing.
            TextButton(onClick = { choisir(j.toString()) }, enabled = j != jour) {
                Text("${j.format(JOUR)} · $n")
            }
        }
        Text("Conserver l'historique", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (j in DUREES) {
                // The setting is saved first, then the purge runs in a coroutine so the
                // composition does not wait on it.
                FilterChip(
                    selected = j == conservationJours,
                    onClick = {
                        radios.reglages.changerHistoriqueMaRadioJours(j)
                        scope.launch { historique.purger(j) }
                    },
                    label = { Text(libelleDuree(j)) },
                )
            }
        }
    }
}

/** Une écoute de l'historique, en carte pleine largeur. */
@Composable
private fun ItemHistorique(e: DiffusionHistorique) {
    Card(Modifier.fillMaxWidth(), content = DiffusionDetail(e))
}

/** Carte d'un classement : une ligne par titre ou artiste avec son nombre de diffusions. */
@Composable
internal fun CarteClassement(titre: String, l: List<HistoriqueMaRadioStats.Compte>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(titre, style = MaterialTheme.typography.titleSmall)
            // An empty ranking shows an em dash instead of an empty card.
            if (l.isEmpty()) {
                Text("\u2014", style = MaterialTheme.typography.bodySmall)
            }
            for (compte in l) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Blank parts are dropped before the en dash join, so an entry with no artist
                    // shows only its title.
                    Text(
                        listOf(compte.artiste, compte.titre).filter { it.isNotBlank() }.joinToString(" \u2013 "),
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // For example, fois 3 with passes 2 gives "3× (2 passés)", and with passes 0
                    // just "3×".
                    val passes = if (compte.passes > 0) {
                        " (${compte.passes} passé${if (compte.passes > 1) "s" else ""})"
                    } else {
                        ""
                    }
                    Text(
                        "${compte.fois}\u00d7$passes",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/** Libellé lisible d'une durée donnée en jours. */
private fun libelleDuree(j: Int): String = when {
    // For example, 730 gives "2 ans", 365 gives "1 an" and 90 gives "90 jours".
    j % 365 == 0 -> "${j / 365} an${if (j / 365 > 1) "s" else ""}"
    else -> "$j jours"
}

/** Durée lisible : « 8 min » ou « 1 h 05 ». */
private fun duree(s: Long): String =
    if (s >= 3600) "${s / 3600} h ${"%02d".format(s / 60 % 60)}" else "${s / 60} min"

/** Partage le CSV de l'historique via un fichier FileProvider + Intent.ACTION_SEND. */
private suspend fun exporter(c: Context, entrees: List<DiffusionHistorique>, jour: LocalDate?) {
    val nom = HistoriqueMaRadioStats.nomExport(jour)
    // The file is written on the IO dispatcher; execution then returns to the caller's dispatcher
    // to start the share.
    val fichier = withContext(Dispatchers.IO) {
        val dossier = File(c.cacheDir, "partage").apply { mkdirs() }
        File(dossier, nom).apply {
            // The leading byte-order mark lets spreadsheet apps read the UTF-8 text correctly.
            writeText("\uFEFF" + HistoriqueMaRadioStats.exporterCsv(entrees))
        }
    }
    // FileProvider needs this authority to match one declared for the app, or getUriForFile
    // throws.
    val uri: Uri = FileProvider.getUriForFile(c, "${c.packageName}.fichiers", fichier)
    val intention = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_SUBJECT, "Historique de Mon mix")
        putExtra(Intent.EXTRA_STREAM, uri)
        // ClipData porte le droit de lecture jusqu'à la cible choisie dans le sélecteur.
        clipData = ClipData.newRawUri(nom, uri)
        // The read grant is set both here and on the chooser so that the chosen target can open
        // the cached file.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        c.startActivity(
            Intent.createChooser(intention, "Partager l'historique")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    } catch (_: ActivityNotFoundException) {
        // With no app able to take the share, only a short toast is shown.
        Toast.makeText(c, "Aucune application pour partager.", Toast.LENGTH_SHORT).show()
    }
}

/** Résumé d'une issue pour l'affichage. */
internal fun issue(e: DiffusionHistorique) = when (e.issue) {
    "suivant" -> "suivant après ${e.ecoute?.toInt() ?: 0} s"
    "entier" -> "écouté en entier"
    "arret" -> "arrêté"
    "passe" -> "passé"
    "repris" -> "fini après une reprise en cours de morceau"
    else -> ""
}
