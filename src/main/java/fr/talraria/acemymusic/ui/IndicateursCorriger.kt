/*
 * Provides two small status composables: a spinner with a label for work in progress, and a
 * read-only explanation driven by the verdict that the corrections component returns for a
 * FichierIndexe.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.donnees.FichierIndexe

/**
 * Indicateur de recherche en cours : une petite roue suivie d'un libellé.
 */
@Composable
fun IndicateurRecherche(libelle: String = "Recherche…", modifier: Modifier = Modifier) {
    // The test tag lets UI tests find the indicator without depending on the label, which callers
    // can replace.
    Row(
        modifier = modifier.testTag("recherche-en-cours"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is shrunk and given a thinner stroke so that it sits in line with bodySmall
        // text.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
        Text(libelle, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * N'affiche rien quand la prise est sûre ; sinon explique pourquoi le fichier reste en lecture seule.
 */
@Composable
fun RaisonPriseImpossible(f: FichierIndexe) {
    val contexte = LocalContext.current
    // The verdict is read directly during composition and is neither remembered nor observed, so
    // it reflects the corrections as they stood at this composable's last recomposition.
    val etat = contexte.getRadios().corrections.verdict(f)
    // When the verdict is sure, nothing is emitted and the parent layout gets no empty column.
    if (etat.sure) return

    Column(
        modifier = Modifier.testTag("prise-impossible"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The reason from the verdict is appended after the fixed sentence, in the error color so
        // that it stands out.
        Text(
            "Prendre est grisé : ce fichier est en lecture seule. ${etat.raison}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
        // The read-only line for the same file follows the message.
        LigneLectureSeule(f, false)
    }
}
