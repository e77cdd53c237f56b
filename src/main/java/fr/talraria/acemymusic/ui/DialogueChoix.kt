/*
 * Renders a modal choice dialog on a Material 3 basic alert dialog: a title, a scrollable body
 * supplied by the caller, then a column of actions taken from the choix list, and an optional
 * dismiss button at the end. The first entry of choix is drawn as a filled Button and every later
 * one as a TextButton, each followed by its optional explanation text. The fermer callback handles
 * both the outside-dismiss request and the trailing button, so either way of closing goes through
 * one handler.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Modale de choix **uniforme** : titre, contenu défilant, puis liste d'actions
 * dont la première est mise en avant, et bouton de retrait facultatif.
 */
@Composable
fun DialogueChoix(
    titre: String,
    fermer: () -> Unit,
    choix: List<Choix>,
    modifier: Modifier = Modifier,
    pasMaintenant: String? = "Pas maintenant",
    pasMaintenantTag: String? = null,
    contenu: @Composable ColumnScope.() -> Unit,
) {
    // fermer runs on a tap outside the dialog or a back press. This composable keeps no visibility
    // state, so the dialog only disappears when the caller stops composing it.
    BasicAlertDialog(onDismissRequest = fermer, modifier = modifier) {
        Surface(
            shape = AlertDialogDefaults.shape,
            color = AlertDialogDefaults.containerColor,
            tonalElevation = AlertDialogDefaults.TonalElevation,
        ) {
            Column(
                modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = titre,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(12.dp))

                // weight(1f, fill = false) lets the body shrink and scroll when the dialog's
                // height is limited, so the title and actions stay visible. Because fill is false,
                // a short body keeps its natural height instead of stretching to take the
                // remaining space.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .testTag("dialogue-contenu"),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    contenu()
                }

                Spacer(Modifier.height(12.dp))
                Column(
                    modifier = Modifier.fillMaxWidth().testTag("dialogue-choix"),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The position in the list decides the style: with choix = [A, B, C], A is the
                    // filled Button and B and C are text buttons. An empty list renders no action,
                    // leaving only the dismiss button if there is one. A test tag is added only
                    // when item.tag is non-null; otherwise the plain full-width modifier is used.
                    choix.forEachIndexed { index, item ->
                        val modifierAction = Modifier
                            .fillMaxWidth()
                            .let { modifier -> item.tag?.let(modifier::testTag) ?: modifier }
                        // A disabled item (actif false) still shows its label and, below it, its
                        // explanation.
                        if (index == 0) {
                            Button(
                                onClick = item.action,
                                enabled = item.actif,
                                modifier = modifierAction,
                            ) {
                                Text(
                                    text = item.libelle,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        } else {
                            TextButton(
                                onClick = item.action,
                                enabled = item.actif,
                                modifier = modifierAction,
                            ) {
                                Text(
                                    text = item.libelle,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                        // The explanation appears under its own button only when it is non-null,
                        // in smaller, muted, centred text.
                        item.explication?.let { explication ->
                            Text(
                                text = explication,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // Passing pasMaintenant = null removes this button entirely. When it is shown,
                    // it calls fermer, the same as an outside dismissal, and it has no enabled
                    // flag. Its test tag is applied only when pasMaintenantTag is non-null.
                    pasMaintenant?.let {
                        val modifierRetrait = Modifier
                            .fillMaxWidth()
                            .let { modifier -> pasMaintenantTag?.let(modifier::testTag) ?: modifier }
                        TextButton(
                            onClick = fermer,
                            modifier = modifierRetrait,
                        ) {
                            Text(
                                text = it,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}
