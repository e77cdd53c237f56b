/*
 * Lays out, inside a flow row, the choice controls for one candidate file of a possible match. The
 * two main buttons only pass the candidate c to the choisir or ecarter callback, so the effect of
 * accepting or rejecting lives with the caller. Each button's test tag and spoken label are
 * specific to this candidate.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import fr.talraria.acemymusic.coeur.CandidatsAssociation
import fr.talraria.acemymusic.donnees.FichierIndexe

/**
 * Contenu de la rangée de choix d'une ligne de fichier possible : écouter,
 * « c'est celui-là », « non » et, s'il y a plusieurs candidats, « autres »
 * (ouvre la feuille des candidats).
 */
@Composable
internal fun FlowRowScope.LigneFichierPossibleContenu(
    c: CandidatsAssociation.Candidat,
    f: FichierIndexe,
    choisir: (CandidatsAssociation.Candidat) -> Unit,
    ecarter: (CandidatsAssociation.Candidat) -> Unit,
    candidats: List<CandidatsAssociation.Candidat>,
    feuille: MutableState<Boolean>,
) {
        BoutonsEcoute(c.fichier, compact = true)
        // The test tag embeds c.fichier so tests can find this candidate's button among several
        // rows, and the semantics label names the file, f.nom, so a screen reader says which file
        // is being accepted.
        Button(
            onClick = { choisir(c) },
            contentPadding = ButtonDefaults.TextButtonContentPadding,
            modifier = Modifier
                .testTag("choisir-${c.fichier}")
                .semantics { contentDescription = "C'est celui-là : ${f.nom}" },
        ) {
            Icon(Icons.Filled.Check, "Associer")
            Text("C'est celui-là", modifier = Modifier.padding(start = 4.dp))
        }
        // Tagged and labelled the same way as the accept button, per candidate file.
        OutlinedButton(
            onClick = { ecarter(c) },
            contentPadding = ButtonDefaults.TextButtonContentPadding,
            modifier = Modifier
                .testTag("ecarter-${c.fichier}")
                .semantics { contentDescription = "Non : ${f.nom}" },
        ) {
            Icon(Icons.Filled.Close, "Écarter")
            Text("Non", modifier = Modifier.padding(start = 4.dp))
        }
        // « Autres » seulement s'il y a d'autres candidats à montrer.
        if (candidats.size > 1) {
            // Tapping only sets the shared feuille state to true; showing the candidates sheet is
            // up to whatever reads that state.
            TextButton(
                onClick = { feuille.value = true },
                modifier = Modifier.testTag("autres-candidats"),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, "Voir les autres fichiers candidats")
                // The count is one less than the list size, so 4 candidates read Autres (3); the
                // size > 1 guard above keeps it from ever reading Autres (0).
                Text("Autres (${candidats.size - 1})", modifier = Modifier.padding(start = 4.dp))
            }
        }
}
