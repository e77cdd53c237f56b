/*
 * Formats playback durations and draws a seek bar for the current file, with elapsed and total
 * time labels and, for files classed as long, 30‑second jump buttons. The total starts from the
 * stored record's duration, then the remote is polled about once a second for position and total.
 * Dragging only moves a local fraction until release, when the target in milliseconds is sent to
 * the remote. Each seek also sets the position locally, so the display moves before the next poll.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.RepriseLongs
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.delay

/** Durée lisible : m:ss (H:mm:ss au‑delà d'une heure). */
fun dureeLecture(ms: Long): String {
    // Negative input is clamped to zero and sub‑second remainders are dropped. For example, 3 725
    // 000 ms gives s = 3725 and "1:02:05", while 65 000 ms gives "1:05".
    val s = ms.coerceAtLeast(0L) / 1_000
    return if (s >= 3600) {
        "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
    } else {
        "%d:%02d".format(s / 60, s % 60)
    }
}

/**
 * Barre de progression (seek) du fichier en cours, pilotée par le [Telecommande] ; pour les
 * fichiers longs, boutons de reprise 30 s avant/après.
 */
@Composable
fun ProgressionLong(fichier: Long?, telecommande: Telecommande) {
    val context = LocalContext.current
    val radios = getRadios(context)
    val version by radios.typesFichiers.version.collectAsStateWithLifecycle()
    // Recomputed when the file‑type registry's version changes as well as when the file changes,
    // so a reclassification updates the layout. A null file is never long.
    val estLong = remember(version, fichier) { fichier != null && radios.typesFichiers.estLong(fichier) }

    var position by remember { mutableLongStateOf(0L) }
    // This is only the initial value, because remember has no key here; later file changes are
    // handled by the effect below.
    var total by remember {
        mutableLongStateOf(fichier?.let { radios.locaux.fiche(it)?.dureeMs } ?: 0L)
    }

    // Resets the position and reloads the stored duration on each file change, since the
    // remembered states are not keyed on the file.
    LaunchedEffect(fichier) {
        position = 0L
        total = fichier?.let { radios.locaux.fiche(it)?.dureeMs } ?: 0L
    }

    // Échantillonnage ~1 Hz de la position, borné au cycle de vie de la vue.
    LaunchedEffect(fichier) {
        // Runs until the effect is cancelled. A null reply leaves the state unchanged, and a
        // non‑positive total keeps the previous one.
        while (true) {
            telecommande.position()?.let { (p, t) ->
                position = p
                if (t > 0) total = t
            }
            delay(1_000)
        }
    }

    // For example, 90 000 ms over 360 000 ms gives 0.25. A zero total yields 0 instead of
    // dividing.
    val fraction = if (total > 0) (position.toFloat() / total).coerceIn(0f, 1f) else 0f
    var glissement by remember { mutableStateOf<Float?>(null) } // pendant le glissement, suit le doigt

    Column(modifier = Modifier.fillMaxWidth()) {
        // Disabled until a total is known. On release, a fraction of 0.5 with a total of 360 000
        // seeks to 180 000 ms, and clearing the drag state lets the bar follow polling again.
        Slider(
            value = glissement ?: fraction,
            onValueChange = { glissement = it },
            modifier = Modifier.fillMaxWidth().testTag(if (estLong) "progression-long" else "progression"),
            enabled = total > 0,
            onValueChangeFinished = {
                glissement?.let { f ->
                    val cible = (f * total).toLong()
                    position = cible
                    telecommande.allerA(cible)
                }
                glissement = null
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While dragging, shows the time under the finger rather than the playing position.
            Text(
                text = dureeLecture(glissement?.let { (it * total).toLong() } ?: position),
                style = MaterialTheme.typography.labelMedium,
            )
            if (estLong) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    OutlinedButton(
                        onClick = {
                            val p = RepriseLongs.sauter(position, total, -1)
                            position = p
                            telecommande.allerA(p)
                        },
                        modifier = Modifier.testTag("reculer-30"),
                    ) { Text("⏪ 30 s") }
                    OutlinedButton(
                        onClick = {
                            val p = RepriseLongs.sauter(position, total, 1)
                            position = p
                            telecommande.allerA(p)
                        },
                        modifier = Modifier.testTag("avancer-30"),
                    ) { Text("30 s ⏩") }
                }
            } else {
                // Keeps the total label pushed to the right when no jump buttons are shown.
                Spacer(Modifier.weight(1f))
            }
            Text(
                text = dureeLecture(total),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
