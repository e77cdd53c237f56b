/*
 * Puts the library-health content in a full-width card tagged "sante". It passes every argument
 * unchanged to BilanContenuCarte and runs its Contenu inside the card's column scope.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.menage.LotEnCours
import fr.talraria.acemymusic.coeur.menage.SanteBibliotheque
import fr.talraria.acemymusic.coeur.menage.TypeMenage

@Composable
internal fun BilanCarte(
    bilan: SanteBibliotheque.Bilan?,
    info: String?,
    version: State<Int>,
    app: RadiosApp,
    message: (String) -> Unit,
    enCours: State<LotEnCours>,
    ouvrir: (TypeMenage) -> Unit,
) {
    Card(Modifier.fillMaxWidth().testTag("sante")) {
        // apply gives Contenu, a member extension on ColumnScope, both this instance and the
        // card's ColumnScope as receivers; the constructor is not remembered, so each run of this
        // lambda builds a new instance.
        BilanContenuCarte(bilan, info, version, app, message, enCours, ouvrir).apply { Contenu() }
    }
}
