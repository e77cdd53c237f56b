/*
 * Fixed single-line button labels for the Corriger screen, each a RowScope composable lambda
 * passed directly as button content.
 */
package fr.talraria.acemymusic.ui.corriger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels repeat the LibellesModifier text as literals; maxLines = 1 keeps each on a single line.
 */
internal object LibellesCorriger {
      /**
       * Held as vals, so each lambda is created once and reused.
       */
      val modifierTags: @Composable RowScope.() -> Unit = {
              Text("Modifier tags", maxLines = 1)
      }
      /**
       * The same label as modifierTags, with a pencil sign and the cover mentioned.
       */
      val modifierTagsPochette: @Composable RowScope.() -> Unit = {
              Text("✎ Modifier tags / pochette", maxLines = 1)
      }
      val ranger: @Composable RowScope.() -> Unit = {
              Text("Ranger", maxLines = 1)
      }
      val rangerCeFichier: @Composable RowScope.() -> Unit = {
              Text("\uD83D\uDCC1 Ranger ce fichier", maxLines = 1)
      }
}
