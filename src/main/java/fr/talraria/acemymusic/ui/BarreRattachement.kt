/*
 * Shows, pinned to the bottom of the screen, the head of the event list collected from
 * app.locaux.evenements. An Associe event becomes a snackbar and also starts a keyed effect that
 * runs ApresAssociationUi.apres and then marks the event seen after a delay. A Propose event
 * becomes a card asking whether the file matches the pending title, with listening buttons, an
 * accept button and a reject button. Only the first event is drawn, so later ones appear only once
 * the head of the list changes.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.ApresAssociation
import fr.talraria.acemymusic.coeur.NettoyageFichiers
import fr.talraria.acemymusic.donnees.IndexMusiqueLocale
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.lecture.LecteurExtrait
import kotlinx.coroutines.delay

/**
 * Barre affichant le premier événement de rattachement en attente.
 *
 * Une association faite par l'empreinte
 * ([IndexMusiqueLocale.EvenementRattachement.Associe]) est signalée par une snackbar
 * avec Annuler ; un candidat proposé
 * ([IndexMusiqueLocale.EvenementRattachement.Propose]) est présenté dans une carte,
 * à valider ou écarter à la main.
 */
@Composable
fun BarreRattachement() {
    val context = LocalContext.current
    val app = context.getRadios()
    val evenements by app.locaux.evenements.collectAsStateWithLifecycle()
    // An empty list returns before anything is emitted, so no full-screen Box is composed when
    // there is nothing to show.
    val ev = evenements.firstOrNull() ?: return

    // Association automatique : on applique ses suites, puis l'événement est marqué vu après 10 s.
    if (ev is IndexMusiqueLocale.EvenementRattachement.Associe) {
        // Keyed on ev, the coroutine is cancelled if another event reaches the head or the bar
        // leaves composition before the delay ends, so vu is then not called by this effect for
        // that event.
        LaunchedEffect(ev) {
            ApresAssociationUi.apres(
                app,
                ApresAssociationUi.Associe(ev.fichier.id, ev.attente.artiste, ev.attente.titre),
            )
            // 10 000 ms, that is ten seconds during which the snackbar stays up unless Annuler or
            // Fermer is pressed first.
            delay(10_000)
            app.locaux.vu(ev)
        }
    }

    // Blank parts are dropped before joining, so titre "Hey" with artiste "" gives "Hey", both
    // filled give "Hey — Artist", and both blank give an empty string.
    val titre =
        listOf(ev.attente.titre, ev.attente.artiste).filter { it.isNotBlank() }.joinToString(" — ")

    // The Box fills the screen and aligns its child to BottomCenter, which places the bar at the
    // bottom above the navigation bars with a 12 dp margin.
    Box(
        Modifier.fillMaxSize().navigationBarsPadding().padding(12.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Both branches use the same test tag, so a test can find the bar whichever kind of event
        // is showing.
        when (ev) {
            is IndexMusiqueLocale.EvenementRattachement.Associe ->
                Snackbar(
                    Modifier.testTag("barre-rattachement"),
                    action = { TextButton(onClick = { app.locaux.annuler(ev) }) { Text("Annuler") } },
                    dismissAction = {
                        TextButton(onClick = { app.locaux.vu(ev) }) {
                            // Fermer only calls vu, so the automatic association is kept, whereas
                            // Annuler passes the event to annuler.
                            Text("Fermer")
                        }
                    },
                    actionOnNewLine = false,
                ) {
                    // Two lines with an ellipsis cap the snackbar's height when the title and
                    // artist are long.
                    Text(
                        "Associé par l'empreinte : $titre",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            is IndexMusiqueLocale.EvenementRattachement.Propose ->
                Card(
                    Modifier.fillMaxWidth().testTag("barre-rattachement"),
                    colors =
                        CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.inverseSurface,
                            contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                        ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
                ) {
                    Column(
                        Modifier.padding(start = 12.dp, end = 8.dp, top = 8.dp, bottom = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The question is built from the file name passed through
                        // NettoyageFichiers.libelle and from the same joined titre shown in the
                        // snackbar.
                        Text(
                            text =
                                ApresAssociation.question(
                                    NettoyageFichiers.libelle(ev.fichier.nom),
                                    titre,
                                ),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            modifier = Modifier.testTag("question-rattachement"),
                        )
                        // FlowRow, aligned to the end, lets the buttons wrap onto another row when
                        // the card is too narrow for all of them.
                        FlowRow(
                            Modifier.align(Alignment.End),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.Center,
                        ) {
                            BoutonsEcoute(ev.fichier.id)
                            // The order is LecteurExtrait.arreter, then accepter with choisi =
                            // true, then the same follow-up as the automatic case, built from the
                            // same id, artist and title.
                            TextButton(
                                onClick = {
                                    LecteurExtrait.arreter()
                                    app.locaux.accepter(ev, choisi = true)
                                    ApresAssociationUi.apres(
                                        app,
                                        ApresAssociationUi.Associe(
                                            ev.fichier.id,
                                            ev.attente.artiste,
                                            ev.attente.titre,
                                        ),
                                    )
                                },
                                modifier = Modifier.testTag("associer-rattachement"),
                            ) {
                                Text("Oui, c'est le même")
                            }
                            // Non calls vu only, so the proposal is dismissed without calling
                            // accepter or annuler.
                            TextButton(
                                onClick = { app.locaux.vu(ev) },
                                modifier = Modifier.testTag("refuser-rattachement"),
                            ) {
                                Text("Non")
                            }
                        }
                    }
                }
        }
    }
}
