/*
 * Inside EtatDuBloc, which receives e.liens and e::reessayerLiens, lays out one column per known
 * person: the author first, then the producer. Each column has a name line followed by one line
 * per other title.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Onglet « Autres titres » : l'auteur et le producteur, chacun avec ses autres titres. */
@Composable
fun BlocAutresTitresUi(e: EtatFicheTitre) {
    EtatDuBloc(e.liens, e::reessayerLiens) { liens ->
        for (p in listOfNotNull(liens.auteur, liens.producteur)) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The role follows a middle dot only when it is not blank, for example "Nom ·
                // producteur".
                Text(
                    if (p.role.isBlank()) p.nom else "${p.nom} · ${p.role}",
                    style = MaterialTheme.typography.titleSmall,
                )
                for (t in p.autres) {
                    Text(t.titre, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
