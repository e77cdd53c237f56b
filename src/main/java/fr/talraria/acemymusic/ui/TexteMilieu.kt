package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.material3.Text

import fr.talraria.acemymusic.coeur.EllipseMilieu

/**
 * Texte sur une seule ligne, coupé au milieu par [EllipseMilieu] quand il ne
 * tient pas dans la largeur disponible. Un texte qui tient est affiché tel
 * quel ; l'accessibilité lit toujours le texte entier.
 */
@Composable
fun TexteMilieu(
    texte: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
) {
    // Keeps a cache of four measured texts.
    val mesureur = rememberTextMeasurer(4)
    BoxWithConstraints(modifier.semantics { contentDescription = texte }) {
        val largeurPx = with(LocalDensity.current) { maxWidth.roundToPx() }
        // Color is not a key since it does not change the width.
        val affiche = remember(texte, largeurPx, style) {
            // A width of 0 or less, as before layout, shows the text uncut.
            if (largeurPx <= 0 || tient(mesureur, style, largeurPx, texte)) {
                texte
            } else {
                // Recherche dichotomique de la plus longue coupe qui tient.
                var bas = 1
                // The cut at bas = 1 is never measured, so it is shown even if it overflows too.
                var haut = texte.length - 1
                while (bas < haut) {
                    // Rounding up keeps the loop moving: with bas 3 and haut 4, milieu is 4;
                    // rounding down would give 3 forever.
                    val milieu = (bas + haut + 1) / 2
                    if (tient(mesureur, style, largeurPx, EllipseMilieu.couper(texte, milieu))) bas = milieu else haut = milieu - 1
                }
                EllipseMilieu.couper(texte, bas)
            }
        }
        Text(text = affiche, style = style, color = color, softWrap = false, maxLines = 1)
    }
}

private fun tient(mesureur: TextMeasurer, style: TextStyle, largeur: Int, texte: String): Boolean =
    mesureur.measure(texte, style, softWrap = false, maxLines = 1).size.width <= largeur
