package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.donnees.FichierIndexe
import kotlinx.coroutines.launch

@Composable
private fun EtapeVerifier(
    indexe: FichierIndexe,
    corriger: EtatCorriger,
    tousParDefaut: Boolean,
) {
    val radios = getRadios(LocalContext.current)
    val choix = corriger.choix
    // While choix is null this returns before any remember or LaunchedEffect below, so those only
    // enter composition once choix is set, and leave it (state reset) if it goes back to null.
    if (choix == null) {
        Text("Lecture du fichier\u2026")
        return
    }
    // Keyed to nothing: a later change of tousParDefaut is ignored until this state leaves
    // composition.
    var tous by remember { mutableStateOf(tousParDefaut) }
    val scope = rememberCoroutineScope()
    // Tags reconnus : rangés dans l'appli, pas encore écrits dans le fichier.
    corriger.auto?.let { reconnu ->
        Text(
            "Tags et pochette connus (${reconnu.libelle}) : rangés dans l'appli, pas encore écrits " +
                    "dans le fichier. Vérifiez, puis « Écrire » pour les y écrire.",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("tags-connus"),
        )
        // Runs in the remembered scope, so it is cancelled if this step leaves composition.
        TextButton(
            onClick = { scope.launch { corriger.oublierLesTagsConnus(indexe, radios) } },
            modifier = Modifier.testTag("oublier-tags-connus"),
        ) { Text("Oublier les tags connus") }
    }
    CarteAlignementAlbum(indexe, corriger)
    // Vue compacte : une ligne par champ qui change (ancien → proposé) ; le crayon ouvre la saisie de ce champ.
    Text("Champs qui changent (les autres sont gardés)", style = MaterialTheme.typography.labelLarge)
    // Rows follow the declaration order of ChampTag, and only fields that modifie reports as
    // changed.
    val changes = ChampTag.entries.filter { choix.modifie(it) }
    if (changes.isEmpty()) {
        Text(
            "Aucun champ ne change : prenez une proposition (Identifier) ou corrigez un champ (Tous les champs).",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("aucun-champ-change"),
        )
    }
    changes.forEach { tag ->
        Card(
            Modifier.fillMaxWidth().testTag("change-${tag.cle}"),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        ) {
            Row(
                Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Label and value split the row 30/70 by weight.
                Text(tag.libelle, modifier = Modifier.weight(0.3f), style = MaterialTheme.typography.labelMedium)
                // Both null and blank show as the same dash, so they are indistinguishable here.
                val ancien = choix.actuels[tag]?.toString()?.ifBlank { "—" } ?: "—"
                val neuf = choix.valeur(tag)?.toString()?.ifBlank { "—" } ?: "—"
                Text("$ancien → $neuf", modifier = Modifier.weight(0.7f), style = MaterialTheme.typography.bodySmall)
                // The pencil only appears for writable fields; other changes are shown without an
                // edit action.
                if (tag in choix.ecrivables) {
                    IconButton(
                        onClick = { corriger.saisie = tag },
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(Icons.Filled.Edit, contentDescription = tag.libelle)
                    }
                }
            }
        }
    }
    ChoixPochetteGuide(indexe, corriger)
    TextButton(
        onClick = { tous = !tous },
        modifier = Modifier.testTag("tous-les-champs"),
    ) { Text(if (tous) "Masquer les champs" else "Tous les champs (titre, artiste, piste, BPM…) ›") }
    if (tous) PanneauChamps(indexe, corriger, null)
    else CarteTypeFichier(indexe)
    BoutonTagsVerifies(indexe.id, LocalRetourCorriger.current)
    corriger.message?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
    // Charge les corrections mémorisées à l'ouverture.
    LaunchedEffect(Unit) {
        // Sits after the early return, so it runs once each time choix becomes non-null, not while
        // reading.
        radios.corrections.charger()
    }
}
