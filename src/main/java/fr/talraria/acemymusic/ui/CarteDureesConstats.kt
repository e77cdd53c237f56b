package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import fr.talraria.acemymusic.coeur.menage.Constat

/** Contenu du bouton qui affiche les constats. */
internal fun CarteDureesConstats(constats: List<Constat>): @Composable RowScope.() -> Unit = {
    Text("Voir les " + constats.size)
}
