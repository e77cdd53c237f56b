package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.Libelles
import fr.talraria.acemymusic.coeur.ProvenanceFichier
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.donnees.Provenance
import fr.talraria.acemymusic.ui.corriger.fichierABesoinDeCorrection

@Composable
fun ficheJouee(courantId: Long?): FichierIndexe? {
    // With no current id, this returns before reading the context or subscribing to the table.
    if (courantId == null) return null
    val container = LocalContext.current.getRadios()
    val table by container.locaux.fiches.collectAsStateWithLifecycle()
    // This is null when the id is not, or not yet, in the table.
    return table[courantId]
}

/**
 * Provenance d'une fiche, chargée en coroutine.
 * Le premier affichage applique la provenance immédiate, la coroutine la
 * corrige juste après ; une fiche dans un nouvel état (date de modification,
 * taille) recharge sa provenance.
 */
@Composable
fun provenanceDe(f: FichierIndexe): Provenance {
    val container = LocalContext.current.getRadios()
    // The keys match the LaunchedEffect keys below. A new id, modification date or size resets the
    // value to the immediate provenance before the reload starts, so the previous file's value is
    // never shown.
    var provenance by remember(f.id, f.modifie, f.taille) {
        mutableStateOf(container.provenance.immediate(f))
    }
    LaunchedEffect(f.id, f.modifie, f.taille) {
        // This runs after the first frame and replaces the immediate value. If the keys change or
        // the composable leaves, the effect is cancelled and this write is skipped.
        provenance = container.provenance.de(f)
    }
    return provenance
}

/**
 * « Interprète inconnu » pour un fichier scanné, suivi d'une action
 * « Reconnaître » (ou « Sources libres » si le fichier est marqué libre).
 * Pour un fichier long, cette action disparaît ; « Corriger le fichier »
 * s'affiche si le fichier a besoin d'une correction. Un artiste probable,
 * déduit du nom du fichier et du titre, ouvre la reconnaissance préremplie.
 * [estEnLecture] centre la ligne.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun InterpreteInconnu(
    f: FichierIndexe,
    titre: String,
    estEnLecture: Boolean,
) {
    val container = LocalContext.current.getRadios()
    val nomFichier = f.nom
    // This is keyed on the file name and the title, so a rename or a title change recomputes the
    // guess.
    val artisteProbable = remember(titre, nomFichier) {
        ProvenanceFichier.artisteProbable(f.nom, titre)
    }
    val typeVersion by container.typesFichiers.version.collectAsStateWithLifecycle()
    val libresVersion by container.libresDeDroits.version.collectAsStateWithLifecycle()
    // Reading typeVersion subscribes to verdict changes, so a verdict that arrives later updates
    // the row. Without the version key, the first answer would stay cached.
    val estLong = remember(f.id, typeVersion) {
        // A missing verdict counts as not long, so the recognise action is shown until a verdict
        // says otherwise.
        container.typesFichiers.verdict(f.id)?.long == true
    }
    // Keyed on libresVersion for the same reason, so marking a file free switches the label
    // without reopening the screen.
    val marqueLibre = remember(f.id, libresVersion) {
        container.libresDeDroits.estLibre(f.id)
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(
            4.dp,
            if (estEnLecture) Alignment.CenterHorizontally else Alignment.Start,
        ),
    ) {
        Text(
            text = "interprète inconnu".replaceFirstChar { it.uppercase() } + " ·",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.align(Alignment.CenterVertically),
        )
        // The probable-artist button below is shown whether or not the file is long.
        if (!estLong) {
            TextButton(
                onClick = { Navigation.reconnaitre(f.id) },
                modifier = Modifier
                    .heightIn(min = 40.dp) // tap-target
                    .testTag("lecture-reconnaitre")
                    .semantics {
                        // The spoken label follows the same free flag as the visible text.
                        contentDescription = if (marqueLibre) {
                            "Sources libres"
                        } else {
                            "Reconnaître ce morceau"
                        }
                    },
                contentPadding = PaddingValues(horizontal = 6.dp),
            ) { Text(if (marqueLibre) "Sources libres" else "Reconnaître", style = MaterialTheme.typography.titleMedium) }
        } else if (fichierABesoinDeCorrection(f.id)) {
            // Fichier long ayant besoin d'une correction ; un simple
            // fichier long n'affiche rien de plus.
            TextButton(
                onClick = { Navigation.corriger(f.id) },
                modifier = Modifier
                    .heightIn(min = 40.dp) // tap-target
                    .testTag("lecture-corriger-long"),
                contentPadding = PaddingValues(horizontal = 6.dp),
            ) { Text("Corriger le fichier", style = MaterialTheme.typography.titleMedium) }
        }
        // Artiste deviné d'après le nom du fichier.
        if (artisteProbable != null) {
            TextButton(
                onClick = { Navigation.reconnaitre(f.id, artisteProbable) },
                modifier = Modifier
                    .heightIn(min = 40.dp) // tap-target
                    .testTag("lecture-artiste-probable")
                    .semantics {
                        contentDescription = "Artiste probable d'après le nom du fichier : " +
                            "$artisteProbable. Corriger les tags"
                    },
                contentPadding = PaddingValues(horizontal = 6.dp),
            ) {
                Text(
                    text = Libelles.artisteProbable(artisteProbable),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
