/*
 * Shows a bottom sheet that, for one local file, lists heard or liked titles that resemble it and
 * lets the user associate one of them with that file. It looks up the file record, loads title and
 * suggestion pairs in a coroutine, and shows a placeholder until they arrive. The associate action
 * on a row stops the excerpt player, saves the association at once and stores the chosen title. On
 * the next recomposition that title replaces the sheet with the propagation dialog. If the file
 * record is not found, the close callback runs and nothing is drawn.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.SuggestionsAssociation.Suggestion
import fr.talraria.acemymusic.coeur.SuggestionsAssociation.Titre
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.lecture.LecteurExtrait

/**
 * « C'est quel titre entendu ? » — l'autre sens de l'association :
 * le titre entendu sert de libellé à associer au fichier [idFichier].
 * Suggestions : les titres entendus ou aimés qui ressemblent à ce fichier. Ici on associe à
 * CE fichier-là : « Associer » enregistre tout de suite, puis la feuille passe à l'étape de
 * propagation (`DialoguePropager`).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleTitreEntendu(idFichier: Long, fermer: () -> Unit) {
    val app = LocalContext.current.getRadios()
    val fichier = app.locaux.fiche(idFichier)
    // The close callback runs during composition, and the early return keeps the rest of the body
    // from using a missing record.
    if (fichier == null) { fermer(); return }

    // Null means the list is not loaded yet, which is different from an empty list meaning no
    // match; the branch at the bottom relies on that difference.
    val titres = remember { mutableStateOf<List<Pair<Titre, Suggestion>>?>(null) }
    // Only the associate action sets this; once it is non-null, the sheet is no longer composed.
    val associe = remember { mutableStateOf<Titre?>(null) }

    // Keyed on idFichier, so the fetch runs again only when a different file is shown, and runs
    // outside composition.
    LaunchedEffect(idFichier) { titres.value = app.etatTitres.titresPour(idFichier) }

    val a = associe.value
    // This check comes before the sheet is built, so after an association only DialoguePropager is
    // composed, with the chosen artist and title.
    if (a != null) {
        DialoguePropager(a.artiste, a.titre, idFichier, fermer)
        return
    }

    ArretLecteurExtrait()

    ModalBottomSheet(onDismissRequest = fermer) {
        Column(
            Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("C'est quel titre entendu ?", style = MaterialTheme.typography.titleMedium)

            // Le fichier choisi, et un accès au lecteur d'extrait.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "« ${fichier.nom} »",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Blank parts are dropped before joining, so no separator is left hanging; for
                    // example, with an empty folder only the tags and the duration are joined by "
                    // · ".
                    val etiquetteFichier = listOf(
                        tagsCandidat(fichier),
                        mmss(fichier.dureeMs),
                        fichier.dossier,
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    Text(
                        etiquetteFichier,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                BoutonsEcoute(fichier.id)
            }

            val liste = titres.value
            when {
                liste == null -> Text("…")
                liste.isEmpty() -> Text(
                    "Aucun titre entendu ou aimé ne ressemble à ce fichier.",
                    style = MaterialTheme.typography.bodySmall,
                )
                else -> LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // Rows are keyed by the title's cle so their remembered state follows the
                    // title when the list changes; Compose rejects duplicate keys in one list.
                    items(liste, key = { it.first.cle }) { (titre, s) ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Le « pourquoi » du rapprochement.
                            Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
                                Text(
                                    s.raison,
                                    Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            Column(Modifier.weight(1f)) {
                                Text(titre.titre, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(titre.artiste, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // The click lambda is rebuilt only when the app, title, file or
                            // suggestion changes.
                            val associerClic = remember(app, titre, fichier, s) { {
                                // Excerpt playback is stopped before the sheet gives way to the
                                // dialog.
                                LecteurExtrait.arreter()
                                // Associe le fichier choisi tel quel.
                                app.locaux.associerUri(
                                    titre.artiste, titre.titre, fichier.uri, source = "main",
                                    origine = s.source.code, confiance = s.confiance.code,
                                )
                                // This state change is what triggers the switch to the propagation
                                // step.
                                associe.value = titre
                            } }
                            BoutonAssocierApresEcoute(fichier.id, s.source, "Associer", false, agir = associerClic)
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
