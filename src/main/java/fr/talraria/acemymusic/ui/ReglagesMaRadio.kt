/*
 * Two settings cards for the "Mon mix" feature, both fed by state flows on the object returned by
 * getRadios(). Each change is written back as a copy of the current settings value with one field
 * altered, so the next collected value redraws the card. The first card edits the fixed crossfade
 * style and the musical-order switch. The second edits exclusion filters and shows how many titles
 * they exclude, with a dialog listing them. That list is recomputed only when the filters, the
 * library entries or the file-type version change.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Exclusion
import fr.talraria.acemymusic.coeur.FiltrageMaRadio
import fr.talraria.acemymusic.coeur.FiltresMaRadio
import fr.talraria.acemymusic.coeur.ModeEnchainement
import fr.talraria.acemymusic.coeur.StyleEnchainement
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.lecture.ExclusionsMaRadio

/** Les styles proposés, dans l'ordre des boutons. */
private val STYLE_ENCHAINEMENT = StyleEnchainement.entries

/** Style du fondu d'enchaînement, affiché seulement en mode fixe. */
@Composable
fun CarteStyleEnchainement() {
    // Both cards get their settings and setters from this object rather than through parameters.
    val app = LocalContext.current.getRadios()
    val ench by app.reglages.enchainement.collectAsStateWithLifecycle()
    // In any other mode nothing is drawn, so the style buttons and the order switch are reachable
    // only in FIXE mode.
    if (ench.mode == ModeEnchainement.FIXE) {
        Carte("Mon mix : style du fondu fixe") {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // The index i sets both the segment shape (first, middle or last) and the
                // selection. If the stored style were not in STYLE_ENCHAINEMENT, indexOf would
                // return -1 and no segment would be selected. A click copies the whole current
                // value, so the mode and ordreMusical are kept as they were.
                STYLE_ENCHAINEMENT.forEachIndexed { i, style ->
                    SegmentedButton(
                        selected = i == STYLE_ENCHAINEMENT.indexOf(ench.style),
                        onClick = {
                            app.reglages.changerEnchainement(ench.copy(style = style))
                        },
                        shape = SegmentedButtonDefaults.itemShape(i, STYLE_ENCHAINEMENT.size),
                    ) { Text(style.libelle) }
                }
            }
            // This explanation follows the stored style, so it changes as soon as the new value is
            // collected.
            Text(
                ench.style.explication,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This goes through the same changerEnchainement path as the style buttons, so
            // toggling it keeps the chosen style.
            Interrupteur(
                libelle = "Ordre plus musical",
                checked = ench.ordreMusical,
                changer = {
                    app.reglages.changerEnchainement(ench.copy(ordreMusical = it))
                },
            )
            // This text only describes the switch above and has no effect on playback.
            Text(
                "Parmi les cinq prochains, le suivant est celui dont le début ressemble le " +
                    "plus à la fin du morceau en cours (énergie, et tempo en style DJ), d'un " +
                    "autre artiste de préférence.",
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Filtres des titres écartés de Mon mix, avec le compte et la liste des exclusions.
 */
@Composable
fun CarteFiltresMaRadio() {
    val app = LocalContext.current.getRadios()
    val f by app.reglages.filtresMaRadio.collectAsStateWithLifecycle()
    // Le compte et la liste sont recalculés à chaque changement de réglage,
    // de bibliothèque ou de types de fichiers.
    val fiches = app.locaux.fiches.collectAsStateWithLifecycle().value
    // This value is read only as a remember key below, so that any new version forces the
    // exclusions to be recomputed.
    val versionTypes = app.typesFichiers.version.collectAsStateWithLifecycle().value
    // liste receives only app, and the three keys decide when it runs again. With no key change,
    // the cached list is reused across recompositions.
    val exclus = remember(f, fiches, versionTypes) { ExclusionsMaRadio.liste(app) }
    // This flag is held by remember, so it is reset if this composable leaves the composition.
    var montrerListe by remember { mutableStateOf(false) }
    Carte("Mon mix : titres écartés") {
        FlowRow(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement
                .spacedBy(8.dp),
        ) {
            // The chips get the current filters and the setter, and apply a change by passing a
            // new value to that setter.
            FiltreMixChips(app.reglages::changerFiltresMaRadio, f)
        }
        // Une seule case reprend à la fois les mixes et les longs enregistrements.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // Clicking the row flips the flag based on the last collected value, so the
                    // label is clickable too.
                    app.reglages.changerFiltresMaRadio(f.copy(inclureLongs = !f.inclureLongs))
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox passes the new state directly, so it and the row always write the same
            // field.
            Checkbox(f.inclureLongs, {
                app.reglages.changerFiltresMaRadio(f.copy(inclureLongs = it))
            })
            Text(
                "Inclure les mixes et longs enregistrements",
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
        }
        // Seuil d'un long enregistrement, puis filtres de durée.
        val seuilS by app.typesFichiers.seuilS.collectAsStateWithLifecycle()
        Text("Long enregistrement à partir de", style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
        FlowRow(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement
                .spacedBy(8.dp),
        ) {
            // The threshold belongs to typesFichiers, not to the mix filters, so this chooser
            // receives app instead of the filter setter.
            SeuilLongChoix(app, seuilS)
        }
        Text("Plus long que", style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
        FlowRow(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement
                .spacedBy(8.dp),
        ) {
            FiltreLongueurPlus(app.reglages::changerFiltresMaRadio, f)
        }
        Text("Plus court que", style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
        FlowRow(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement
                .spacedBy(8.dp),
        ) {
            FiltreLongueurMoins(app.reglages::changerFiltresMaRadio, f)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With 0 exclusions this shows "Aucun titre exclu", with 1 "1 exclu" and with 3 "3
            // exclus". The weight pushes the button to the end of the row.
            Text(
                if (exclus.isEmpty()) "Aucun titre exclu"
                else "${exclus.size} exclu${if (exclus.size > 1) "s" else ""}",
                Modifier.weight(1f),
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
            if (exclus.isNotEmpty()) {
                TextButton({ montrerListe = true }) { Text("Voir la liste") }
            }
        }
        // The summary and the button appear only when something is excluded, so resume is never
        // called on an empty list.
        if (exclus.isNotEmpty()) {
            Text(
                FiltrageMaRadio.resume(exclus),
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // The dialog sits outside Carte and is shown whenever the flag is set. Tapping outside or
    // pressing "Fermer" both clear it.
    if (montrerListe) {
        AlertDialog(
            onDismissRequest = { montrerListe = false },
            confirmButton = { TextButton({ montrerListe = false }) { Text("Fermer") } },
            title = { Text("${exclus.size} titres exclus de Mon mix") },
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // Keying by id keeps each row's identity when the list is recomputed, so ids
                    // must be unique within the list. The column is capped at 420 dp and scrolls
                    // beyond that.
                    items(exclus, key = { it.id }) { exclusion ->
                        ExclusionLigne(exclusion)
                    }
                }
            },
        )
    }
}

/** Les filtres à bascule de Mon mix, un chip chacun. */
@Composable
private fun FiltreMixChips(changer: (FiltresMaRadio) -> Unit, f: FiltresMaRadio) {
    FilterChip(f.nonReconnus, { changer(f.copy(nonReconnus = !f.nonReconnus)) }, { Text("Non reconnus") })
    FilterChip(f.doublons, { changer(f.copy(doublons = !f.doublons)) }, { Text("Doublons") })
    FilterChip(f.suspects, { changer(f.copy(suspects = !f.suspects)) }, { Text("Fichiers suspects") })
    FilterChip(f.versions, { changer(f.copy(versions = !f.versions)) }, { Text("Live et remix") })
}

/** Seuils proposés pour un long enregistrement, en minutes. */
private val SEUILS_LONG_MIN = listOf(5, 10, 15, 20, 30, 60, 120)

/** Le seuil d'un long enregistrement, réglé sur les types de fichiers. */
@Composable
private fun SeuilLongChoix(app: RadiosApp, seuilS: Int) {
    SEUILS_LONG_MIN.forEach { m ->
        FilterChip(
            seuilS == m * 60,
            { app.typesFichiers.changerSeuil(m * 60) },
            { Text("$m min") },
        )
    }
}

/** Borne haute de durée : un chip par durée, un second appui la retire. */
@Composable
private fun FiltreLongueurPlus(changer: (FiltresMaRadio) -> Unit, f: FiltresMaRadio) {
    FiltrageMaRadio.DUREES_MAX_MIN.forEach { m ->
        FilterChip(
            f.dureeMaxMin == m,
            { changer(f.copy(dureeMaxMin = if (f.dureeMaxMin == m) null else m)) },
            { Text("$m min") },
        )
    }
}

/** Borne basse de durée : un chip par durée, un second appui la retire. */
@Composable
private fun FiltreLongueurMoins(changer: (FiltresMaRadio) -> Unit, f: FiltresMaRadio) {
    FiltrageMaRadio.DUREES_MIN_S.forEach { s ->
        FilterChip(
            f.dureeMinS == s,
            { changer(f.copy(dureeMinS = if (f.dureeMinS == s) null else s)) },
            { Text("$s s") },
        )
    }
}

/** Une ligne de la liste des exclus : le titre, puis la raison. */
@Composable
private fun ExclusionLigne(e: Exclusion) {
    Text(
        listOf(e.artiste, e.titre).filter { it.isNotBlank() }.joinToString(" – ") + " · " + e.raison.libelle,
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
}
