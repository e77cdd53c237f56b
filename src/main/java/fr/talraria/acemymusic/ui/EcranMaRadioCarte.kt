/*
 * Draws the card for one personal radio built from the phone's own music: a header,
 * rename/duplicate/delete actions, then either a permission request or a selection summary, a
 * rotation line and a listen button. The caller owns `choisie` and `renommer`, and the rename
 * button writes both so a dialog shown elsewhere knows which radio to rename. `calcul` being null
 * means the sources are still being read, and both the summary text and the listen button's
 * enabled state depend on it. The listen button either starts a preset station through
 * `telecommande` or hands over to `DemandeHumeurs`, and in both cases `onEcouter` ends up as the
 * follow-up.
 */
package fr.talraria.acemymusic.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ConfigMaRadio
import fr.talraria.acemymusic.coeur.Equite
import fr.talraria.acemymusic.coeur.LibelleSelection
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.MaRadioDe
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.SelectionSources
import fr.talraria.acemymusic.donnees.MusiqueLocale
import fr.talraria.acemymusic.ui.humeurs.DemandeHumeurs
import java.util.Locale

/**
 * `calcul` is only checked for null. The counts shown and tested always come from `sources`, so
 * the caller must keep both consistent.
 */
@Composable
internal fun ColumnScope.EcranMaRadioCarte(
    radio: ConfigMaRadio,
    sources: SelectionSources,
    calcul: SelectionSources?,
    morceaux: List<Morceau>,
    equite: Equite?,
    autorisee: Boolean,
    demande: ManagedActivityResultLauncher<String, Boolean>,
    musique: MusiqueLocale,
    telecommande: Telecommande,
    app: RadiosApp,
    choisie: MutableState<String>,
    renommer: MutableState<Boolean>,
    onEcouter: () -> Unit,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.ma_radio),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
            )
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(radio.nom, style = MaterialTheme.typography.titleLarge)
                Text(
                    "La musique de ce téléphone, rien n'est copié ni envoyé ; ces titres " +
                        "ne remontent jamais au site.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EcranMaRadioBoutons(radio, app, choisie, renommer)
        }

        if (!autorisee) {
            Text(
                "acé myMusic a besoin de lire la liste de vos fichiers audio.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The launcher is given `musique.permission`, and its Boolean result reaches this card
            // only through `autorisee` on a later recomposition.
            Button({ demande.launch(musique.permission) }) { Text(Acc.Lancer) }
        } else {
            // While the sources are loading, only the raw phone count is shown. Afterwards, a
            // radio with `diffuses` set gets an extra segment: with 12 found out of 40, it reads "
            // · 12 titres trouvés sur 40 diffusés".
            val total = calcul
            Text(
                if (total == null) {
                    "${morceaux.size} morceaux sur le téléphone · sources en cours de lecture…"
                } else {
                    LibelleSelection.phrase(morceaux.size, radio, sources) +
                        if (radio.diffuses) {
                            " · ${sources.diffusesTrouves} titres trouvés sur " +
                                "${sources.diffusesTotal} diffusés"
                        } else {
                            ""
                        }
                },
                style = MaterialTheme.typography.titleSmall,
            )

            // Bilan d'équité du cycle en cours : un écart-type proche de 0 signifie que les
            // titres tournent d'un bout à l'autre de la liste, un écart-type qui grimpe que
            // certains se répètent plus que d'autres. Affiché dès qu'il y a des titres éligibles.
            if (equite != null && equite.eligibles > 0) {
                // Locale.FRANCE gives a decimal comma, so 1.5 prints as "1,50". The plural "s" is
                // added only when `jamais` is above 1, so 0 and 1 both read as singular.
                Text(
                    "Rotation : ${equite.cycleJoues} titres sur ${equite.eligibles} joués " +
                        "dans ce cycle · écart-type " +
                        "${"%.2f".format(Locale.FRANCE, equite.ecartType)} " +
                        "(moyenne ${"%.2f".format(Locale.FRANCE, equite.moyenne)}) · " +
                        "${equite.jamais} jamais joué${if (equite.jamais > 1) "s" else ""}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // For a preset radio whose sources are computed, playback needs kept titles, or
            // `completer` together with leftover titles. Example: `retenus` empty, `completer`
            // true and `reste` holding 3 titles gives enabled. Until `calcul` arrives, and for
            // every other radio, any song on the phone enables the button.
            val lisible = if (MaRadioDe.estPreregle(radio.id)) {
                calcul?.let { sources.retenus.isNotEmpty() || (radio.completer && sources.reste.isNotEmpty()) }
                    ?: morceaux.isNotEmpty()
            } else {
                morceaux.isNotEmpty()
            }
            Button(
                {
                    if (MaRadioDe.estPreregle(radio.id)) {
                        // Radio préréglée : on lance directement sa station
                        val lecture = MaRadio.station(radio.stationId, mapOf(radio.stationId to radio.nom))
                        // The station is given a one-entry map from its id to the radio's name,
                        // and `onEcouter` runs only after playback has been requested.
                        telecommande.ecouter(lecture!!)
                        onEcouter()
                    } else {
                        // For non-preset radios, `onEcouter` is passed on and not called here, so
                        // `DemandeHumeurs` decides when it runs.
                        DemandeHumeurs.demander(radio, onEcouter)
                    }
                },
                enabled = lisible,
            ) { BoutonEcouterContenu(radio) }
        }
    }
}

/** Libellés des boutons de la carte. */
private object Acc {
    /**
     * Label of the permission button shown when music access is not granted.
     */
    const val Lancer = "Autoriser l'accès à la musique"
}

/** Les actions sur la radio : la renommer, la dupliquer, la supprimer. */
@Composable
private fun EcranMaRadioBoutons(
    radio: ConfigMaRadio,
    app: RadiosApp,
    choisie: MutableState<String>,
    renommer: MutableState<Boolean>,
) {
    // The radio is selected before the dialog opens, so the rename applies to it.
    OutlinedButton(onClick = { choisie.value = radio.id; renommer.value = true }) { Text("Renommer") }
    // Duplicate and delete act on the shared `maRadios` store straight from the click. Delete goes
    // by id and has no confirmation step.
    OutlinedButton(onClick = { app.maRadios.dupliquer(radio) }) { Text("Dupliquer") }
    OutlinedButton(onClick = { app.maRadios.supprimer(radio.id) }) { Text("Supprimer") }
}

/** Libellé du bouton d'écoute de la radio. */
@Composable
private fun BoutonEcouterContenu(radio: ConfigMaRadio) {
    // The radio's name is wrapped in French guillemets.
    Text("Écouter « ${radio.nom} »")
}
