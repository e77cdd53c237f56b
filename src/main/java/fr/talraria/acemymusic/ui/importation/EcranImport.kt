/*
 * Shows a screen for importing station lists: a top bar whose back arrow calls `retour`, then a
 * row of two tabs above the body of the selected tab. The selected tab index lives in local
 * remembered state, and the `when` block below turns it into the tab body. Both tab bodies receive
 * the same `importation` repository, read from `getRadios` with the current context.
 */
package fr.talraria.acemymusic.ui.importation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

import fr.talraria.acemymusic.getRadios

/**
 * Écran d'**importation de listes de stations**, avec deux onglets :
 *  - **Importer** : charger une liste ;
 *  - **Listes importées** : les sources déjà importées.
 *
 * Les deux onglets travaillent sur le dépôt d'importation de l'application.
 *
 * @param retour action du bouton retour.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranImport(retour: () -> Unit) {
    val depot = getRadios(LocalContext.current).importation
    // Held with `remember` rather than `rememberSaveable`, so the selection returns to tab 0 when
    // the screen leaves composition or the activity is recreated.
    var onglet by remember { mutableIntStateOf(0) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Importer une liste de stations") },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        // `contentDescription` is the label that accessibility services read for
                        // the back arrow.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
    ) { marges: PaddingValues ->
        Column(
            modifier = Modifier
                .padding(marges)
                .fillMaxSize()
                .testTag("ecran-import"),
        ) {
            // The tab order must match the indices used below: the first `Tab` is index 0 and the
            // second is index 1, and `when (onglet)` depends on that.
            PrimaryTabRow(selectedTabIndex = onglet) {
                Tab(
                    selected = onglet == 0,
                    onClick = { onglet = 0 },
                    text = { Text("Importer") },
                    modifier = Modifier.testTag("import-onglet-importer"),
                )
                Tab(
                    selected = onglet == 1,
                    onClick = { onglet = 1 },
                    text = { Text("Listes importées") },
                    modifier = Modifier.testTag("import-onglet-listes"),
                )
            }
            // Only 0 is matched explicitly, so a click on the second tab sets `onglet` to 1 and
            // reaches the `else` branch, which shows the imported lists.
            when (onglet) {
                0 -> OngletImporter(depot)
                else -> OngletListesImportees(depot)
            }
        }
    }
}
