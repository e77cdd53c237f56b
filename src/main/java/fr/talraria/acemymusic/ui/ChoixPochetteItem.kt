/*
 * Draws one cell of the cover-choice grid as a square thumbnail with a one-line caption of pixel
 * size and source domain. A click saves nothing: it writes a PochetteProposee into the shared
 * apercu state, and that proposal carries a save action calling app.pochettes.choisir for this
 * artist and title. One instance serves the whole list and is invoked per grid index.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ApercuPochette
import fr.talraria.acemymusic.coeur.ImageTrouvee

class ChoixPochetteItem(private val items: List<ImageTrouvee>, private val app: RadiosApp, private val artiste: String, private val titre: String, private val apercu: MutableState<PochetteProposee?>) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val trouvee = items[i]
        Column(
            modifier = Modifier.clickable {
                // Each URL falls back on the other, so a result with a single URL still fills both
                // sizes.
                apercu.value = PochetteProposee(
                    vignette = trouvee.vignette ?: trouvee.image,
                    grande = trouvee.image ?: trouvee.vignette,
                    legende = ApercuPochette.legende(trouvee.largeur, trouvee.hauteur, trouvee.domaine),
                    enregistrer = { app.pochettes.choisir(artiste, titre, trouvee) },
                )
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Square ratio plus Crop keep every cell the same shape whatever the source
            // proportions.
            AsyncImage(
                model = trouvee.vignette ?: trouvee.image,
                contentDescription = trouvee.titre,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop
            )
            // Size shows only when both values are known; 600 and 400 give "600×400".
            val dimensions = if (trouvee.largeur != null && trouvee.hauteur != null) {
                "${trouvee.largeur}×${trouvee.hauteur}"
            } else {
                null
            }
            // listOfNotNull drops missing parts, so the caption shrinks to one part, or to an
            // empty string.
            val legende = listOfNotNull(dimensions, trouvee.domaine).joinToString(" · ")
            Text(
                text = legende,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
