package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.EtapesCorriger
import fr.talraria.acemymusic.coeur.MeilleureProposition
import fr.talraria.acemymusic.coeur.PropositionTags
import fr.talraria.acemymusic.donnees.FichierIndexe

// Selectionne l'etape a partir d'un numero commencant a 1.
private fun choisirEtape(corriger: EtatCorriger, list: List<EtapesCorriger.Etape>, i: Int) {
    // The number starts at 1, so 1 selects list[0]; 0 or anything above list.size throws
    // IndexOutOfBoundsException.
    corriger.etape = list[i - 1]
}

@Composable
private fun EnteteEtapes(
    list: List<EtapesCorriger.Etape>, etape: EtapesCorriger.Etape,
    onClick: (EtapesCorriger.Etape) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each card gets equal weight, so the steps share the row width; only the card equal to
        // etape uses primaryContainer.
        list.forEachIndexed { index, etape1 ->
            Card(
                onClick = { onClick(etape1) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("etape-${etape1.name.lowercase()}"),
                colors = CardDefaults.cardColors(
                    containerColor = if (etape1 == etape) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Row(
                    modifier = Modifier.padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The displayed number is index + 1, the same 1-based numbering choisirEtape
                    // expects.
                    Text(
                        "${index + 1}",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    Text(etape1.libelle, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

@Composable
private fun ContenuEtape(
    etape: EtapesCorriger.Etape, indexe: FichierIndexe, corriger: EtatCorriger,
    modifie: Boolean, onAppliquer: (ChampsTags, Pair<String, String>) -> Unit
) {
    // Every Etape has a branch; a new step needs its own panel here.
    when (etape) {
        EtapesCorriger.Etape.IDENTIFIER -> EtapeIdentifier(indexe, corriger, onAppliquer)
        EtapesCorriger.Etape.VERIFIER -> EtapeVerifier(indexe, corriger, modifie)
        EtapesCorriger.Etape.ECRIRE -> PanneauApercu(indexe, corriger)
    }
}

/** Propositions du resultat, sinon nettoyage de la lecture, partagees par [MeilleureProposition]. */
@Composable
private fun meilleure(
    indexe: FichierIndexe,
    corriger: EtatCorriger
): Pair<PropositionTags?, List<PropositionTags>> {
    val depot = LocalContext.current.radios.corrections
    // A result's propositions take precedence over cleaning the reading; with neither a result nor
    // a reading, the list is empty.
    val propositions = corriger.resultat?.propositions
        ?: corriger.lecture?.let { depot.nettoyage(indexe, it.champs) } ?: emptyList()
    // Without a reading, empty ChampsTags are passed, so partager always receives fields alongside
    // the file name.
    return MeilleureProposition.partager(propositions, corriger.lecture?.champs ?: ChampsTags(), indexe.nom)
}
