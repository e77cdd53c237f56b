/*
 * Renders the "associate with a file" sheet, whose search text in requete decides which rows
 * appear. A blank query lists the suggested files that have a record in fiches; any other text
 * lists the trouves files. Tapping a row goes through associer, which records the association with
 * app.locaux.associerUri. It then either stores the file id in associe, when the proposer checkbox
 * is ticked, or calls fermer. A file already picked through the system picker (choisiUri) gets its
 * own row, which associates its Uri and closes the sheet; all the MutableState values belong to
 * the caller and are shared with it.
 */
package fr.talraria.acemymusic.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.EcouteCandidat
import fr.talraria.acemymusic.coeur.SuggestionsAssociation
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.lecture.LecteurExtrait

/**
 * Corps de la feuille « Associer à un fichier ».
 *
 * Sans recherche, on liste les fichiers suggérés dont la fiche est connue ;
 * avec une recherche, on liste les fichiers trouvés, chacun accompagné de sa
 * suggestion éventuelle.
 */
@Composable
internal fun ColumnScope.FeuilleAssocierContenu(
    titre: String,
    requete: MutableState<String>,
    suggestions: List<SuggestionsAssociation.Suggestion>,
    trouves: List<FichierIndexe>,
    app: RadiosApp,
    artiste: String,
    proposer: MutableState<Boolean>,
    fermer: () -> Unit,
    choisir: ManagedActivityResultLauncher<Array<String>, Uri>,
    fiches: State<Map<Long, FichierIndexe>>,
    associe: MutableState<Long>,
    choisiUri: MutableState<String?>,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Associer « $titre » à un fichier",
            style = MaterialTheme.typography.titleMedium,
        )
        OutlinedTextField(
            value = requete.value,
            onValueChange = { requete.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("recherche-associer"),
            placeholder = { Text("Rechercher un fichier (nom, dossier...)") },
            singleLine = true,
        )

        // Chaque ligne garde le fichier et sa suggestion éventuelle.
        val lignes = if (requete.value.isBlank()) {
            // A suggestion whose file id has no entry in fiches is dropped, so blank-query rows
            // only show files with a loaded record.
            suggestions.mapNotNull { s -> fiches.value[s.fichier]?.let { it to s } }
        } else {
            // Each found file is paired with the first suggestion for the same id, or with null
            // when none matches.
            trouves.map { f -> f to suggestions.firstOrNull { it.fichier == f.id } }
        }

        // The empty message depends on the mode: a blank query means nothing was suggested,
        // otherwise the search matched nothing.
        if (lignes.isEmpty()) {
            Text(
                if (requete.value.isBlank()) "Aucun fichier proposé : cherchez par nom ou par dossier."
                else "Aucun fichier ne correspond.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The height cap keeps the list inside the sheet. LazyColumn keys must be unique, so each
        // file id may appear only once in lignes.
        LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
            items(lignes, key = { it.first.id }) { (fichier, suggestion) ->
                LigneFichierAudio(
                    fichier = fichier,
                    suggestion = suggestion,
                    app = app,
                    artiste = artiste,
                    titre = titre,
                    proposer = proposer.value,
                    associe = associe,
                    fermer = fermer,
                )
            }
        }

        // The whole row toggles the same proposer state as the checkbox, so tapping the label also
        // works.
        Row(
            modifier = Modifier.clickable { proposer.value = !proposer.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = proposer.value,
                onCheckedChange = { proposer.value = it },
            )
            // Blank parts are filtered out before joining: artist "A" and title "T" give "A - T",
            // while a blank artist gives just "T".
            Text(
                "puis proposer les tags et le nom « ${listOf(artiste, titre).filter { it.isNotBlank() }.joinToString(" - ")} »",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Fichier choisi via le sélecteur système : l'associer puis fermer.
        choisiUri.value?.let { uri ->
            LigneFichierChoisi(uri) {
                // Playback stops before the association is recorded. Unlike associer, this call
                // passes no source or confidence.
                LecteurExtrait.arreter()
                app.locaux.associerUri(artiste, titre, uri)
                fermer()
            }
        }

        // Opens the system file picker, passing ChoisirFichierAudio.TYPES as the launcher's input
        // array.
        TextButton(onClick = { choisir.launch(ChoisirFichierAudio.TYPES) }) {
            Text("Choisir un autre fichier…")
        }
    }
}

/**
 * Associe [f] au titre si son extrait le permet ; ouvre ensuite la propagation quand [proposer]
 * est vrai (en retenant [f] dans [associe]), sinon ferme la feuille.
 */
internal fun associer(
    app: RadiosApp,
    artiste: String,
    titre: String,
    fermer: () -> Unit,
    proposer: Boolean,
    associe: MutableState<Long>,
    f: FichierIndexe,
    sug: SuggestionsAssociation.Suggestion?,
) {
    // When EcouteCandidat.associable refuses, nothing is recorded and the sheet stays open. It
    // decides from the suggestion's source (null without a suggestion) and whether this file's
    // excerpt has been listened to.
    if (!EcouteCandidat.associable(sug?.source, LecteurExtrait.estEcoute(f.id))) return
    // Stops any excerpt still playing before the association is written.
    LecteurExtrait.arreter()
    // Without a suggestion, the MAIN source and the "sure" confidence are recorded.
    app.locaux.associerUri(
        artiste,
        titre,
        f.uri,
        "main",
        sug?.source?.code ?: SuggestionsAssociation.Source.MAIN.code,
        sug?.confiance?.code ?: "sure",
    )
    // With proposer set, the sheet stays open and associe receives the file id. Otherwise the
    // sheet closes.
    if (proposer) associe.value = f.id else fermer()
}

/** Ligne d'un fichier de la liste, suivie d'un séparateur. */
@Composable
private fun LigneFichierAudio(
    fichier: FichierIndexe,
    suggestion: SuggestionsAssociation.Suggestion?,
    app: RadiosApp,
    artiste: String,
    titre: String,
    proposer: Boolean,
    associe: MutableState<Long>,
    fermer: () -> Unit,
) {
    // The row's action associates this row's own file and suggestion.
    LigneFichierPropose(fichier, suggestion) {
        associer(app, artiste, titre, fermer, proposer, associe, fichier, suggestion)
    }
    HorizontalDivider()
}
