/*
 * Draws one row of a personal list card: the track title, a detail line with artist and duration,
 * and text buttons to move the track up or down or remove it. Contenu is an extension on
 * ColumnScope, so it can only be called inside a Column. Each button action is a callable object
 * kept with remember, so recomposition reuses it until one of its keys changes.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.ListePerso
import fr.talraria.acemymusic.coeur.TitreListe
import fr.talraria.acemymusic.donnees.StockListesPerso

/** Contenu de la carte d'un titre de liste perso : titre, détail et boutons de déplacement et de retrait. */
internal class DetailListeContenu(
    private val index: Int,
    private val stock: StockListesPerso,
    private val listePerso: ListePerso,
    private val titre: TitreListe,
    private val biblio: FicheBiblio?,
) {
    @Composable
    fun ColumnScope.Contenu() {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the texts the width left over, keeping the buttons at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(titre.titre, maxLines = 1, style = MaterialTheme.typography.titleSmall)
                // Artiste et durée (ou absence sur le téléphone), les parties vides étant omises
                val detail = listOf(
                    titre.artiste,
                    if (biblio == null) "absent du téléphone" else mmss(biblio.dureeMs),
                ).filter { it.isNotBlank() }.joinToString(" · ")
                Text(detail, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
            BoutonTexte(
                "▲", "Monter", index > 0,
                remember(stock, listePerso, index) { MonterTitre(stock, listePerso, index) },
            )
            // Disabled on the last index: for a three-track list lastIndex is 2, and a one-track
            // list disables both moves.
            BoutonTexte(
                "▼", "Descendre",
                index < listePerso.titres.lastIndex,
                remember(stock, listePerso, index) { DescendreTitre(stock, listePerso, index) },
            )
            // Keyed on the track rather than the index, since removal goes by its cle, not its
            // position.
            BoutonTexte(
                "✕", "Retirer de la liste", true,
                remember(stock, listePerso, titre) { RetirerTitreAction(stock, listePerso, titre) },
            )
        }
    }
}
