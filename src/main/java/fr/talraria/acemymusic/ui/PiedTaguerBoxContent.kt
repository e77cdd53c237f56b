/*
 * Draws the footer of the tagging panel as a column: an optional progress bar, an optional
 * summary, the two option checkboxes, and then an action row. All values and callbacks come in
 * through the constructor and are only read while composing. The width of the surrounding
 * BoxWithConstraints and the font scale decide whether the options show inline or behind an
 * "Options…" dropdown. A non-null ecriture means a write is running, and while it runs the write
 * and cancel buttons stay disabled.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Contenu du pied de [PiedTaguer]. Quand [OptionsTaguer.compact] le demande, les cases
 * d'option passent dans un menu et tout tient sur une seule ligne, écriture comprise.
 */
private class PiedTaguerBoxContent(
    private val ecriture: Pair<Int, Int>?,
    private val bilan: String?,
    private val ranger: Boolean,
    private val changerRanger: (Boolean) -> Unit,
    private val pochette: Boolean,
    private val changerPochette: (Boolean) -> Unit,
    private val count: Int,
    private val ecrire: () -> Unit,
    private val annulable: Boolean,
    private val annulerLot: () -> Unit,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // Worked out once per composition from maxWidth and font scale, so it changes when the
        // width or the system font size changes; the options row, the menu branch and the cancel
        // label all read it.
        val compact = OptionsTaguer.compact(scope.maxWidth.value, LocalDensity.current.fontScale)
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A non-null ecriture is read as a (done, total) pair, for example (3, 12) gives a bar
            // at 0.25.
            val avance = ecriture
            if (avance != null) {
                // coerceAtLeast(1) keeps a zero total from dividing by zero: (0, 0) gives 0f
                // instead of NaN.
                LinearProgressIndicator(
                    progress = { avance.first.toFloat() / avance.second.coerceAtLeast(1) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The summary is shown only when bilan is non-null; it is limited to three lines and
            // ends in an ellipsis past that.
            bilan?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("taguer-bilan"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Each box takes weight(1f), so the two options split the row width equally and long
            // descriptions wrap inside their half.
            if (!compact) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    CaseOption(
                        ranger,
                        changerRanger,
                        "Ranger aussi",
                        "« Artiste - Titre (année) », dossiers vides supprimés",
                        "taguer-ranger",
                        Modifier.weight(1f),
                    )
                    CaseOption(
                        pochette,
                        changerPochette,
                        "Pochette si absente",
                        "pochette proposée, seulement pour les fichiers qui n'en ont pas",
                        "taguer-pochette",
                        Modifier.weight(1f),
                    )
                }
            }
            // The write button is enabled only when count is above zero and no write is running
            // (ecriture == null); its weight makes it fill whatever width the options button and
            // cancel button leave.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (compact) {
                    // This state is remembered only inside the compact branch, so leaving compact
                    // mode drops it and the menu starts closed again. In this code it is set back
                    // to false only by the dismiss request.
                    var menuOuvert by remember { mutableStateOf(false) }
                    // The Box anchors the DropdownMenu to the position of the options button.
                    Box {
                        OutlinedButton(
                            { menuOuvert = true },
                            Modifier.testTag("taguer-options"),
                        ) { Text("Options…") }
                        DropdownMenu(
                            expanded = menuOuvert,
                            onDismissRequest = { menuOuvert = false },
                            content = TaguerDropdownMenuContent(changerRanger, ranger, changerPochette, pochette),
                        )
                    }
                }
                // weight : le bouton d'écriture prend la place restante de la ligne.
                Button(
                    ecrire,
                    enabled = count > 0 && ecriture == null,
                    modifier = Modifier.weight(1f).testTag("taguer-ecrire"),
                    content = TaguerButtonCountLabel(count),
                )
                // The cancel button appears only when annulable is true, is disabled while a write
                // runs, and gets a label that depends on compact.
                if (annulable) {
                    TextButton(
                        annulerLot,
                        Modifier.testTag("taguer-annuler-lot"),
                        enabled = ecriture == null,
                        content = TaguerUndoLabel(compact),
                    )
                }
            }
        }
    }
}
