/*
 * Hands MenuDeroulant every RechercheACompleter.Tri entry, the current tri and libelle as the
 * label.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import fr.talraria.acemymusic.coeur.RechercheACompleter

internal class OngletACompleterTriMenu(private val tri: RechercheACompleter.Tri, private val triNom: MutableState<String>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keyed on triNom keeps the same lambda across recompositions. The choice is
        // saved as its enum name.
        MenuDeroulant("", RechercheACompleter.Tri.entries, tri, { it.libelle },
            "tri-a-completer",
            "tri",
            remember(triNom) { { choisi: RechercheACompleter.Tri -> triNom.value = choisi.name } },
        )
    }
}
