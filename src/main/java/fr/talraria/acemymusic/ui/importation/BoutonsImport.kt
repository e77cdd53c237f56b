/*
 * Draws one item of a lazy list: a row of two buttons that open the system pickers, one for
 * several documents and one for a folder tree. The caller supplies both launchers and receives the
 * chosen URIs. This code only starts the pickers and reads the import state to decide whether the
 * buttons can be pressed.
 */
package fr.talraria.acemymusic.ui.importation

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.donnees.importation.EtatImport

@Composable
public fun LazyItemScope.BoutonsImport(
    fichiers: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    dossier: ManagedActivityResultLauncher<Uri?, Uri?>,
    etat: State<EtatImport>,
) {
    Row(
     horizontalArrangement = Arrangement.spacedBy(8.dp),
     verticalAlignment = Alignment.Top,
    ) {
        // Les boutons sont inactifs pendant un import ou une résolution en cours.
        Button(
         onClick = { fichiers.launch(arrayOf("*/*")) },
         modifier = Modifier.testTag("import-fichiers"),
         enabled = !etat.value.occupe && !etat.value.resolution.enCours,
        ) {
            Text("Importer des fichiers")
        }
        OutlinedButton(
         onClick = { dossier.launch(null) },
         modifier = Modifier.testTag("import-dossier"),
         enabled = !etat.value.occupe && !etat.value.resolution.enCours,
        ) {
            Text("Importer un dossier")
        }
    }
}
