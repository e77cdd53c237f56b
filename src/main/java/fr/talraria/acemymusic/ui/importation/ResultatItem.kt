/*
 * Wraps CarteResultat as a composable that shows one import result.
 */
package fr.talraria.acemymusic.ui.importation

import androidx.compose.runtime.Composable
import fr.talraria.acemymusic.donnees.importation.ResultatImportation

@Composable
internal fun ResultatItem(importation: ResultatImportation) {
    CarteResultat(importation)
}
