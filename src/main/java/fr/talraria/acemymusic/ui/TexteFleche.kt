package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Contenu de bouton : texte précédé d'une flèche « ← ». */
@Composable
internal fun RowScope.TexteFleche(texte: String) {
    // The RowScope receiver allows calling this only inside a row, such as button content.
    Text("← $texte")
}
