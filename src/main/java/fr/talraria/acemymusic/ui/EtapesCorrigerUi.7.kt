package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.lecture.LecteurExtrait

@Composable
fun LigneFichierCorrige(indexe: FichierIndexe) {
    val contexte = LocalContext.current
    val lecture = LecteurExtrait.enCours.collectAsStateWithLifecycle().value
    // True only while the current excerpt is this file. It drives the Stop/Listen label.
    val ecoute = lecture == LecteurExtrait.idFichier(indexe.id)
    val t = indexe.biblio().identite
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)
            .testTag("lecteur-fichier-corrige"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank title falls back to the file name. The weight lets the text shrink and ellipsize
        // so the button stays visible.
        Text(
            "♪ ${t.second.ifBlank { indexe.nom }} (ce fichier)",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Keyed on context and file, so the click handler is rebuilt only when one of them
        // changes, not on every recomposition.
        val basculer = remember(contexte, indexe) {
            {
                // Relit l'entrée à jour dans l'index local avant de basculer l'écoute.
                val frais = getRadios(contexte).locaux.retrouver(indexe.id)
                // Uses the fresh entry's URI and duration rather than the possibly stale `indexe`.
                // If the entry is no longer in the index, the click does nothing.
                if (frais != null) LecteurExtrait.basculerFichier(contexte, frais.id, frais.uri, frais.dureeMs)
                Unit
            }
        }
        TextButton(
            onClick = basculer,
            modifier = Modifier.testTag("ecouter-fichier-corrige"),
        ) {
            Text(if (ecoute) "■ Arrêter" else "▶ Écouter")
        }
    }
}
