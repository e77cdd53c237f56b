/*
 * Shows a bottom sheet that links a local audio file to the track given by artist and title.
 * Candidates come from three places: up to eight ranked suggestions from app.etatTitres, a free
 * search over the whole index via rechercherFichiers, and a file picked with the system picker,
 * whose access is kept. Each candidate row combines a preview bar with an associate button. A
 * click goes through associer, which checks EcouteCandidat.associable, stops the preview, records
 * the URI through app.locaux.associerUri, then either switches the sheet to DialoguePropager by
 * setting associe or closes it. Preview playback is stopped whenever the sheet leaves composition.
 */
package fr.talraria.acemymusic.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.EcouteCandidat
import fr.talraria.acemymusic.coeur.IndexFichiers
import fr.talraria.acemymusic.coeur.Recherche
import fr.talraria.acemymusic.coeur.SuggestionsAssociation
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.lecture.LecteurExtrait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * L'associeur de secours : choisir un extrait de la bibliothèque locale et l'associer au
 * morceau (artiste + titre), puis le propager aux occurrences proches.
 *
 * Deux listes, pour ne jamais bidouiller au hasard :
 *  - les SUGGESTIONS, tirées sur la similarité des métadonnées avec ce qui joue ;
 *  - une RECHERCHE libre dans tout l'index (utile quand le fichier n'a pas le nom attendu).
 * À côté de chaque candidat, une mini-barre d'écoute : on entend avant d'associer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleAssocier(artiste: String, titre: String, fermer: () -> Unit) {
    // The index is collected with lifecycle awareness, so the sheet recomposes and refreshes both
    // lists whenever local files are added or removed.
    val app = LocalContext.current.getRadios()
    val fiches by app.locaux.fiches.collectAsStateWithLifecycle()
    var requete by rememberSaveable { mutableStateOf("") }
    var propager by rememberSaveable { mutableStateOf(true) }
    // Identifiant du fichier associé : ouvre le dialogue de propagation.
    var associe by remember { mutableStateOf<Long?>(null) }

    // fiches is only a remember key and is never passed to suggestions, so the suggestions are
    // recomputed when the index changes, not just when the track does.
    val suggestions = remember(fiches, artiste, titre) {
        app.etatTitres.suggestions(artiste, titre, max = 8)
    }
    // Recomputed on every keystroke; a blank query yields an empty list, which keeps the results
    // block hidden.
    val resultats = remember(fiches, requete) { rechercherFichiers(fiches.values, requete) }

    // Un fichier choisi via le sélecteur : on garde un accès durable à son URI.
    var fichierChoisi by rememberSaveable { mutableStateOf<String?>(null) }
    val choisirFichier = rememberLauncherForActivityResult(ChoisirFichierAudio()) { uri ->
        if (uri != null) {
            // Access is kept before the URI is stored as a string, so the picked row can still
            // read the file later; a cancelled pick returns null and changes nothing.
            app.musique.dossiers.garderAcces(uri)
            fichierChoisi = uri.toString()
        }
    }

    // Once an id is set, the sheet is replaced by the propagation dialog. The return skips
    // everything below, including ArretLecteurExtrait, so leaving it triggers its onDispose and
    // stops the preview.
    associe?.let { idChoisi ->
        DialoguePropager(artiste, titre, idChoisi, fermer)
        return
    }

    // Keyed on Unit so it is registered once; playback stops when the sheet is dismissed or
    // swapped for the dialog.
    ArretLecteurExtrait()

    /** Associe l'extrait choisi s'il est associable ; ouvre ensuite la propagation si elle est demandée. */
    fun associer(fichier: FichierIndexe, suggestion: SuggestionsAssociation.Suggestion?) {
        // A search result has no suggestion, so a null source is passed along with whether this
        // file id has been listened to; when associable returns false the click does nothing at
        // all.
        if (!EcouteCandidat.associable(suggestion?.source, LecteurExtrait.estEcoute(fichier.id))) return
        LecteurExtrait.arreter()
        // When there is no suggestion, the MAIN source code and the "sure" confidence are recorded
        // as fallbacks.
        app.locaux.associerUri(
            artiste,
            titre,
            fichier.uri,
            "main",
            suggestion?.source?.code ?: SuggestionsAssociation.Source.MAIN.code,
            suggestion?.confiance?.code ?: "sure",
        )
        // With propagation on, storing the id makes the next recomposition show DialoguePropager;
        // otherwise the sheet closes right away.
        if (propager) associe = fichier.id else fermer()
    }

    ModalBottomSheet(onDismissRequest = fermer) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Associer une bibliothèque locale", style = MaterialTheme.typography.titleMedium)
            Text(
                if (titre.isNotBlank()) "Pour $titre · écoute d'abord, puis associe"
                else "Écoute d'abord, puis associe l'extrait au morceau en cours",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // The chip only flips the flag; the check icon is drawn only while propagation is on,
            // and the flag is read only later, in associer.
            AssistChip(
                onClick = { propager = !propager },
                label = { Text("Propager aux occurrences proches") },
                leadingIcon = if (propager) {
                    {
                        Icon(
                            Icons.Default.Check, null, modifier = Modifier.padding(end = 8.dp)
                                .height(18.dp)
                        )
                    }
                } else null,
            )

            // With an empty index, return@Column also skips the picker button and the search
            // field, not just the suggestions.
            if (fiches.isEmpty()) {
                Text("Bibliothèque vide. Ajoute d'abord un dossier de musique sur Cet appareil.")
                return@Column
            }

            Text("Fichiers proposés", style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // This path bypasses associer: no associable check, always MAIN and "sure", and it
            // always closes without propagation, whatever the chip says.
            fichierChoisi?.let { uri ->
                LigneFichierChoisi(uri = uri, associer = {
                    LecteurExtrait.arreter()
                    app.locaux.associerUri(
                        artiste,
                        titre,
                        uri,
                        "main",
                        SuggestionsAssociation.Source.MAIN.code,
                        "sure",
                    )
                    fermer()
                })
            }
            if (suggestions.isEmpty()) {
                Text(
                    "Aucune correspondance. Utilise la recherche ci-dessous.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Each list is capped at 300 dp so that both lists, the picker button and the
                // search field can share the sheet.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 300.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keys are file ids, so a row keeps its state when the ranking reorders the
                    // list.
                    items(suggestions, key = { it.fichier }) { s ->
                        // A suggestion names its file by id; a file gone from the index shows no row.
                        val f = fiches[s.fichier] ?: return@items
                        LigneFichierPropose(
                            f = f,
                            s = s,
                            associer = { associer(f, s) },
                        )
                    }
                }
            }

            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = { choisirFichier.launch(arrayOf("audio/*")) },
            ) {
                Icon(Icons.Default.FileOpen, null, modifier = Modifier.padding(end = 8.dp))
                Text("Choisir un fichier sur l'appareil")
            }

            OutlinedTextField(
                value = requete,
                onValueChange = { requete = it },
                label = { Text("Rechercher dans toute la bibliothèque") },
                placeholder = { Text("artiste, titre, dossier") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // An empty query gives no results and no message; the "no result" text appears only
            // for a non-blank query that matches nothing.
            if (resultats.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 300.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    items(resultats, key = { it.id }) { f ->
                        LigneFichierPropose(
                            f = f,
                            s = null,
                            associer = { associer(f, null) },
                        )
                    }
                }
            } else if (requete.isNotBlank()) {
                Text(
                    "Aucun résultat pour « $requete ».",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(48.dp))
        }
    }
}

/** Une proposition : des tags RICHES, une mini-info honnête, une barre d'écoute et l'action. */
@Composable
fun LigneFichierPropose(
    f: FichierIndexe,
    s: SuggestionsAssociation.Suggestion?,
    associer: () -> Unit,
) {
    // The tag carries the file id so UI tests can target a single candidate.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("candidat-${f.id}"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(f.nom, style = MaterialTheme.typography.bodyMedium,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(
            tagsCandidat(f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Blank parts, such as an empty folder or format label, are filtered out before joining,
        // so no dangling separators appear.
        Text(
            listOf(
                mmss(f.dureeMs),
                IndexFichiers.libelleFormat(f.format, f.debitKbps),
                f.dossier,
            ).filter { it.isNotBlank() }.joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Surface(
                modifier = Modifier.weight(1f, fill = false),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                // Search results have no reason, so they get a fixed label telling the user to
                // listen first.
                Text(
                    s?.raison ?: "recherche · à écouter",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.weight(1f))
            BoutonsEcoute(f.id)
            // The confidence test alone would be true for a search result, since null differs from
            // PROBABLE, hence the extra s != null check. A SURE suggestion gives true, while a
            // PROBABLE one or a search hit gives false.
            BoutonAssocierApresEcoute(
                f.id,
                s?.source,
                "Associer",
                // Ni pour une suggestion « probable », ni pour un simple résultat de recherche.
                s?.confiance != SuggestionsAssociation.Confiance.PROBABLE &&
                    s != null,
                Modifier.testTag("associer-${f.id}"),
                associer,
            )
        }
    }
}

/**
 * Blank tags and a null year are dropped. For example, artist "A", empty title, album "B" and year
 * 1999 give "A · B · 1999"; with nothing left the join is empty and "sans tags" is shown.
 */
fun tagsCandidat(f: FichierIndexe): String =
    listOfNotNull(
        f.artiste.takeUnless { it.isBlank() },
        f.titre.takeUnless { it.isBlank() },
        f.album.takeUnless { it.isBlank() },
        f.annee?.toString(),
    ).joinToString(" · ").ifBlank { "sans tags" }

/** Le fichier choisi au sélecteur, avec sa propre barre d'écoute. */
@Composable
internal fun LigneFichierChoisi(uri: String, associer: () -> Unit) {
    val context = LocalContext.current
    // The id is derived from the URI so the preview buttons and the associate button share the
    // same listening state for this file, which is not in the index.
    val idExtrait = FichierChoisi.id(uri)
    // Keyed on the URI, so picking another file resets the row to null and reloads it.
    var fichier by remember(uri) { mutableStateOf<FichierChoisi?>(null) }
    LaunchedEffect(uri) {
        // Reading the file's metadata runs on the IO dispatcher to keep it off the main thread.
        fichier = withContext(Dispatchers.IO) { FichierChoisi.lire(context, uri) }
    }
    // Nothing is drawn until the load completes.
    val f = fichier ?: return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("candidat-choisi"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(f.nom, style = MaterialTheme.typography.bodyMedium,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(
            f.tags.ifBlank { "sans tags" },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            listOf(mmss(f.dureeMs), "choisi dans le sélecteur").joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Spacer(Modifier.weight(1f))
            // The file has no index entry, so the URI, duration and name are passed explicitly for
            // playback.
            BoutonsEcoute(idExtrait, uri, f.dureeMs, f.nom)
            // A picked file always counts as MAIN, and the enabling flag is always true, unlike
            // suggestions that only have PROBABLE confidence.
            BoutonAssocierApresEcoute(
                idExtrait,
                SuggestionsAssociation.Source.MAIN,
                "Associer",
                true,
                Modifier.testTag("associer-choisi"),
                associer,
            )
        }
    }
}

/** Recherche naturelle : mots normalisés, tous requis, dans tout l'index ; 30 résultats au plus. */
fun rechercherFichiers(fiches: Collection<FichierIndexe>,
                       requete: String): List<FichierIndexe> {
    // Empty tokens from repeated or edge spaces are dropped, so only real words have to match.
    val mots = Recherche.normaliser(requete).split(' ').filter { it.isNotBlank() }
    // A blank or all-space query returns nothing rather than the whole library.
    if (mots.isEmpty()) return emptyList()
    // The sequence is lazy, so filtering stops after the 30th match; results keep the collection's
    // iteration order, with no ranking.
    return fiches.asSequence()
        .filter { f ->
            val texte = Recherche.normaliser(
                "${f.artiste} ${f.titre} ${f.nom} ${f.dossier}")
            // Every word must appear as a substring of the combined text, so one word can match
            // the artist and another the folder, and "love" also matches "lovely".
            mots.all { texte.contains(it) }
        }
        .take(30)
        .toList()
}
