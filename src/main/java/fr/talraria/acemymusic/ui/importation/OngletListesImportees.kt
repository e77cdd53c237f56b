/*
 * Shows the imported playlists collected from the repository's list flow as a column of cards, or
 * a placeholder message when there are none. The parent remembers the id of the single card whose
 * titles are expanded and hands each card a toggle that opens it or closes it again. Each card
 * keeps its own delete-confirmation flag. It resolves titles to local files through the repository
 * only while expanded, or at the moment Play is clicked.
 */
package fr.talraria.acemymusic.ui.importation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.coeur.RepriseLocale
import fr.talraria.acemymusic.coeur.importation.ListeEnregistree
import fr.talraria.acemymusic.coeur.importation.ServicesImport
import fr.talraria.acemymusic.donnees.importation.DepotImport
import fr.talraria.acemymusic.ui.lireFichiersLocaux

/** Cap d'affichage des titres d'une liste. */
private const val TITRES_VUS = 300

/** Listes importées : lecture, affichage des titres et suppression. */
@Composable
fun OngletListesImportees(depot: DepotImport) {
    // Collected with lifecycle awareness, so a deletion made through depot.listes re-emits here
    // and the removed card drops out of the column.
    val listes by depot.listes.listes.collectAsStateWithLifecycle()
    // Holds one list id or null, so expanding one card implicitly collapses whichever card was
    // open before.
    var ouverte by remember { mutableStateOf<String?>(null) }

    // The early return skips the LazyColumn entirely, so the "import-listes" tag exists only when
    // at least one list is stored.
    if (listes.isEmpty()) {
        Text(
            "Aucune liste importée. Importez une playlist depuis l'onglet « Importer ».",
            modifier = Modifier.padding(16.dp).testTag("import-aucune-liste"),
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth().testTag("import-listes"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keying by id keeps each card's remembered state, such as a pending delete confirmation,
        // attached to the same list when others are removed.
        items(listes, key = { it.id }) { liste ->
            CarteListe(
                depot = depot,
                enregistree = liste,
                ouverte = ouverte == liste.id,
                basculer = { ouverte = if (ouverte == liste.id) null else liste.id },
            )
        }
    }
}

@Composable
private fun CarteListe(
    depot: DepotImport,
    enregistree: ListeEnregistree,
    ouverte: Boolean,
    basculer: () -> Unit,
) {
    var supprimer by remember { mutableStateOf(false) }
    // Recomputed only when the list or its open state changes, and a closed card never queries the
    // repository for files.
    val fichiers = remember(enregistree, ouverte) {
        if (ouverte) depot.fichiers(enregistree.titres) else emptyList()
    }

    Card(modifier = Modifier.fillMaxWidth().testTag("import-liste-${enregistree.id}")) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(enregistree.nom, style = MaterialTheme.typography.titleSmall)
            Text(
                buildString {
                    append(ServicesImport.libelle(enregistree.service))
                    append(" · ")
                    append(enregistree.titres.size)
                    append(" titres")
                    // The introuvable titles still count in the total shown above, so "12 titres ·
                    // 3 vidéos introuvables" means 12 entries of which 3 are missing.
                    val nIntrouvables = enregistree.titres.count { it.introuvable }
                    if (nIntrouvables > 0) append(" · $nIntrouvables vidéos introuvables")
                },
                style = MaterialTheme.typography.bodySmall,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The files are looked up again here rather than reusing fichiers, which is empty
                // while the card is closed. Null entries are dropped, so only titles with a local
                // file are played, in list order.
                TextButton(
                    onClick = {
                        val ids = depot.fichiers(enregistree.titres).filterNotNull().map { it.id }
                        lireFichiersLocaux(ids, origine = RepriseLocale.Origine.liste(enregistree.nom))
                    },
                    modifier = Modifier.testTag("import-jouer-${enregistree.id}"),
                ) { Text("▶ Jouer") }
                TextButton(onClick = basculer) { Text(if (ouverte) "☰ Masquer" else "☰ Titres") }
                // Pressing Supprimer again hides the confirmation row, and nothing is deleted
                // until Oui is pressed.
                TextButton(onClick = { supprimer = !supprimer }) { Text("Supprimer") }
            }

            if (supprimer) {
                // Confirmation avant suppression de la liste.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Supprimer cette liste ?", style = MaterialTheme.typography.bodySmall)
                    TextButton(
                        onClick = { depot.listes.supprimer(enregistree.id) },
                        modifier = Modifier.testTag("import-supprimer-${enregistree.id}"),
                    ) { Text("Oui") }
                    TextButton(onClick = { supprimer = false }) { Text("Non") }
                }
            }

            if (ouverte) {
                // The code treats fichiers as index-aligned with titres, so entry i marks title i
                // as present. With 450 titles, 300 rows are drawn and the footer reads "… et 150
                // autres".
                enregistree.titres.take(TITRES_VUS).forEachIndexed { i, titre ->
                    val present = fichiers.getOrNull(i) != null
                    // For a missing video without an idVideo, the label ends right after the URL
                    // prefix.
                    val libelle = if (titre.introuvable) {
                        "Vidéo introuvable : https://www.youtube.com/watch?v=${titre.idVideo ?: ""}"
                    } else {
                        "${titre.artiste} – ${titre.titre}"
                    }
                    Text(
                        "${if (present) "✓ " else "· "}$libelle",
                        modifier = Modifier.padding(horizontal = 0.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This footer appears only when the cap actually hides some titles, so a list of
                // exactly 300 shows no footer.
                if (enregistree.titres.size > TITRES_VUS) {
                    Text(
                        "… et ${enregistree.titres.size - TITRES_VUS} autres",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
