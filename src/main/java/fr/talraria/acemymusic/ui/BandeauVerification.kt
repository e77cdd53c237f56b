/*
 * Draws the banner of the station check guide from the state flow held by the `verifications`
 * object, reached through `getRadios()`, and draws nothing while `guide` is false. Folded, it
 * shows a single clickable progress line. Unfolded, it shows the progress and theme of the current
 * card, navigation buttons, and answer buttons whose layout depends on the available width. Each
 * answer goes to `repondre`. The "Noter un problème" path first opens `DialogueNoteProbleme`, and
 * the summary sheet opens by itself the first time `termine` turns true.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.coeur.Resultat
import fr.talraria.acemymusic.getRadios

/** Vrai lorsque le guide de vérification est actif. */
@Composable
fun bandeauVerificationVisible(): Boolean {
    // Collecting with the lifecycle makes any composable that calls this recompose on every new
    // state, so callers can adjust their layout to match whether `BandeauVerification` draws
    // anything.
    val etat = LocalContext.current.getRadios().verifications.etat
        .collectAsStateWithLifecycle().value
    return etat.guide
}

/**
 * Bandeau du guide de vérification : progression, station en cours
 * et réponses possibles.
 */
@Composable
fun BandeauVerification() {
    val contexte = LocalContext.current
    val verifications = contexte.getRadios().verifications
    // Delegating to the collected state means each emitted state recomposes the whole banner.
    val etat by verifications.etat.collectAsStateWithLifecycle()
    // Returning here also skips the `rememberSaveable` calls below, so their values leave the
    // composition while the guide is off, and a later guide starts with the dialog and sheet
    // closed.
    if (!etat.guide) return
    
    // `noteProbleme` shows the note dialog, `afficherResume` shows the summary sheet, and
    // `resumeDejaAffiche` remembers that the sheet already opened for the current completion. All
    // three survive configuration changes.
    var noteProbleme by rememberSaveable { mutableStateOf(false) }
    var afficherResume by rememberSaveable { mutableStateOf(false) }
    var resumeDejaAffiche by rememberSaveable { mutableStateOf(false) }
    
    // The effect is keyed on `termine`, so it runs on first composition and whenever `termine`
    // changes. For example, when `termine` goes from false to true, the sheet opens and the flag
    // is set. After a rotation the effect runs again but the saved flag stops a second opening.
    // When `termine` returns to false, the flag is cleared so the next completion opens the sheet
    // again.
    LaunchedEffect(etat.termine) {
        if (etat.termine && !resumeDejaAffiche) {
            afficherResume = true
            resumeDejaAffiche = true
        } else if (!etat.termine) {
            resumeDejaAffiche = false
        }
    }
    
    // The current card is found by a linear search of the list on `etat.courante`. When no id
    // matches, `carteCourante` is null, and every branch below treats that as the finished state.
    val carteCourante = verifications.liste.firstOrNull { it.id == etat.courante }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("bandeau-verification"),
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        tonalElevation = 2.dp,
    ) {
        // `statusBarsPadding` keeps the content below the status bar. `animateContentSize`
        // animates the height change when the banner switches between folded and unfolded.
        Column(Modifier.statusBarsPadding().animateContentSize()) {
            // `position` is zero-based, so one is added for display and the result is capped at
            // the list size. With five stations, position 4 gives "5/5", and position 5 (past the
            // last answer) also gives "5/5" instead of "6/5". An empty `ordre` gives "0/0".
            val numeroCourant = (etat.position + 1).coerceAtMost(etat.ordre.size)
            val progression = "$numeroCourant/${etat.ordre.size}"
            // When folded, the whole row is the tap target, and tapping calls `replier(false)` to
            // unfold.
            if (etat.replie) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { verifications.replier(false) }
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("bandeau-verification-deplier"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight lets the text take all the row's width, and with one line and an
                    // ellipsis a long label cannot push the row taller.
                    Text(
                        text = if (carteCourante == null) "Vérification terminée ▾"
                        else "Vérification $progression ▾",
                        Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            } else {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label joins the progress and the card's theme, and falls back to the
                    // finished text once no card matches.
                    Text(
                        text = carteCourante?.let { "$progression · ${it.theme}" }
                            ?: "Vérification terminée",
                        Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The back button appears only when a card is current and at least one answer
                    // has been given (`position > 0`).
                    if (carteCourante != null && etat.position > 0) {
                        IconButton(onClick = { verifications.precedente() }) {
                            Icon(
                                painterResource(R.drawable.ic_precedent),
                                contentDescription = "Écoute précédente"
                            )
                        }
                    }
                    // This calls `replier(true)` to fold. The folded row above is the only way
                    // back.
                    IconButton(
                        onClick = { verifications.replier(true) },
                        modifier = Modifier.testTag("bandeau-verification-replier"),
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_chevron_haut),
                            contentDescription = "Replier le bandeau"
                        )
                    }
                    // `quitter` is called directly, with no confirmation step.
                    IconButton(
                        onClick = { verifications.quitter() },
                        modifier = Modifier.testTag("bandeau-verification-quitter"),
                    ) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Arrêter la vérification"
                        )
                    }
                }
                // `BoxWithConstraints` exposes the width that is left after padding, and the
                // answer layout is chosen from that width.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                ) {
                    // From 600 dp up, the note and rejection buttons share one row with the main
                    // button below. Under that, the buttons stack as described in the last branch
                    // of the `when`.
                    val actionsSurUneLigne = maxWidth >= 600.dp
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Both the rejection button and the note dialog send `Resultat.PROBLEME`.
                        // This one sends it at once without a note, while the note path adds the
                        // typed text.
                        val refuser: () -> Unit = {
                            verifications.repondre(Resultat.PROBLEME)
                        }
                        val valider: () -> Unit = {
                            verifications.repondre(Resultat.OK)
                        }
                        // This only opens the dialog. No answer is recorded until the dialog is
                        // confirmed.
                        val probleme: () -> Unit = { noteProbleme = true }

                        // Inside each local button composable, the two branches differ only in
                        // horizontal content padding: 12 dp on wide layouts and 8 dp on narrow
                        // ones. The caller's modifier comes first, and the semantics and test tag
                        // are chained after it.
                        @Composable
                        fun BoutonNonValide(modifier: Modifier = Modifier) {
                            val contenu: @Composable RowScope.() -> Unit = {
                                Icon(
                                    painterResource(R.drawable.ic_drapeau),
                                    contentDescription = null,
                                    Modifier.padding(end = 8.dp).size(18.dp)
                                )
                                Text("Noter un problème")
                            }
                            if (actionsSurUneLigne) {
                                OutlinedButton(
                                    onClick = probleme,
                                    modifier = modifier
                                        .semantics { contentDescription = "Ajouter une note sans classer le flux" }
                                        .testTag("verification-probleme"),
                                    contentPadding = PaddingValues(horizontal = 12.dp),
                                    content = contenu
                                )
                            } else {
                                OutlinedButton(
                                    onClick = probleme,
                                    modifier = modifier
                                        .semantics { contentDescription = "Ajouter une note sans classer le flux" }
                                        .testTag("verification-probleme"),
                                    contentPadding = PaddingValues(horizontal = 8.dp),
                                    content = contenu
                                )
                            }
                        }

                        // The main "it works" button sends `Resultat.OK` through `valider`. It
                        // uses the same padding split as the other buttons.
                        @Composable
                        fun BoutonValidationPrincipal(modifier: Modifier = Modifier) {
                            val contenu: @Composable RowScope.() -> Unit = {
                                Icon(
                                    Icons.Default.Check,
                                    contentDescription = null,
                                    Modifier
                                        .padding(end = 8.dp)
                                        .size(18.dp)
                                )
                                Text("Ça fonctionne")
                            }
                            if (actionsSurUneLigne) {
                                Button(
                                    onClick = valider,
                                    modifier = modifier
                                        .semantics { contentDescription = "Signaler que le flux fonctionne" }
                                        .testTag("verification-ok"),
                                    contentPadding = PaddingValues(horizontal = 12.dp),
                                    content = contenu
                                )
                            } else {
                                Button(
                                    onClick = valider,
                                    modifier = modifier
                                        .semantics { contentDescription = "Signaler que le flux fonctionne" }
                                        .testTag("verification-ok"),
                                    contentPadding = PaddingValues(horizontal = 8.dp),
                                    content = contenu
                                )
                            }
                        }

                        // The rejection button reuses the close icon also shown in the header's
                        // quit button, but it calls `refuser`, not `quitter`.
                        @Composable
                        fun BoutonInvalidation(modifier: Modifier = Modifier) {
                            val contenu: @Composable RowScope.() -> Unit = {
                                Icon(
                                    Icons.Default.Close,
                                    contentDescription = null,
                                    Modifier
                                        .padding(end = 8.dp)
                                        .size(18.dp)
                                )
                                Text("Ça ne joue pas")
                            }
                            if (actionsSurUneLigne) {
                                Button(
                                    onClick = refuser,
                                    modifier = modifier
                                        .semantics { contentDescription = "Signaler que le flux ne fonctionne pas" }
                                        .testTag("verification-ko"),
                                    contentPadding = PaddingValues(horizontal = 12.dp),
                                    content = contenu
                                )
                            } else {
                                Button(
                                    onClick = refuser,
                                    modifier = modifier
                                        .semantics { contentDescription = "Signaler que le flux ne fonctionne pas" }
                                        .testTag("verification-ko"),
                                    contentPadding = PaddingValues(horizontal = 8.dp),
                                    content = contenu
                                )
                            }
                        }

                        when {
                            // With no current card, the answer buttons are replaced by an optional
                            // restart button and a button that reopens the summary sheet.
                            carteCourante == null -> {
                                // The restart button appears only when the state flag is set, and
                                // it calls `commencer`. Starting again is what lets `termine`
                                // return to false and reset the automatic summary.
                                if (etat.earchiveNonVerifieDisponible) {
                                    OutlinedButton(
                                        onClick = { verifications.commencer() },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .testTag("reprendre-earchive-non-verifiees")
                                    ) {
                                        Icon(
                                            painterResource(R.drawable.ic_eye),
                                            contentDescription = null
                                        )
                                        Text(
                                            "Reprendre les archives non vérifiées",
                                            Modifier.padding(start = 8.dp)
                                        )
                                    }
                                }
                                // Setting `afficherResume` directly opens the sheet even if it was
                                // closed before, because `resumeDejaAffiche` only governs the
                                // automatic opening.
                                Button(
                                    onClick = { afficherResume = true },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("terminer-verification")
                                ) {
                                    // The label is longer when `termine` is true than when the
                                    // list was left without a matching card for another reason.
                                    Text(
                                        if (etat.termine) "Voir le résumé de vérification"
                                        else "Voir le résumé"
                                    )
                                }
                            }
                            // On wide layouts the note button takes 35% of the row and the
                            // rejection button takes 65%, with the 8 dp gap split out by
                            // `spacedBy`.
                            actionsSurUneLigne -> {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    BoutonNonValide(
                                        Modifier
                                            .weight(.35f)
                                            .fillMaxWidth()
                                    )
                                    BoutonInvalidation(
                                        Modifier
                                            .weight(.65f)
                                            .fillMaxWidth()
                                    )
                                }
                                // The main button gets a full-width line of its own, below the
                                // other two.
                                BoutonValidationPrincipal(Modifier.fillMaxWidth())
                            }
                            else -> {
                                // On narrow layouts the note button fills one line, and rejection
                                // and validation split the next line equally.
                                Column(
                                    Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    BoutonNonValide(Modifier.fillMaxWidth())
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        BoutonInvalidation(
                                            Modifier
                                                .weight(1f)
                                                .fillMaxWidth()
                                        )
                                        BoutonValidationPrincipal(
                                            Modifier
                                                .weight(1f)
                                                .fillMaxWidth()
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    // The dialog is composed outside the `Surface`, so it also appears while the banner is folded.
    // Its `valider` records `PROBLEME` together with the typed text.
    if (noteProbleme) {
        DialogueNoteProbleme(
            fermer = { noteProbleme = false },
            valider = {
                verifications.repondre(Resultat.PROBLEME, it)
            },
        )
    }
    // Closing the sheet clears only `afficherResume`, so `resumeDejaAffiche` stays set and the
    // effect above does not reopen it for the same completion.
    if (afficherResume) {
        FeuilleVerifications(fermer = { afficherResume = false })
    }
}

/**
 * The note text lives in this dialog's own saveable state, and the dialog leaves the composition
 * when `noteProbleme` goes false, so each opening starts from an empty field.
 */
@Composable
private fun DialogueNoteProbleme(
    fermer: () -> Unit,
    valider: (String) -> Unit,
) {
    var note by rememberSaveable { mutableStateOf("") }
    // Confirming calls `valider` and then `fermer`, so the answer is recorded before the dialog
    // goes away, and an empty note is still sent as an empty string. Dismissing the dialog or
    // pressing "Annuler" calls only `fermer` and records nothing. The field keeps at most 300
    // characters, so longer pasted text is cut to its first 300.
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            TextButton(
                onClick = { valider(note); fermer() },
                modifier = Modifier.testTag("verification-note-valider"),
            ) { Text("Ajouter et continuer") }
        },
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } },
        title = { Text("Ajouter une note") },
        text = {
            OutlinedTextField(
                note, { note = it.take(300) },
                modifier = Modifier.fillMaxWidth().testTag("verification-note"),
                label = { Text("Note") }, maxLines = 4,
                placeholder = { Text("Qualité audio, contenu inattendu, information utile…") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
            )
        },
    )
}
