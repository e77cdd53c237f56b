/*
 * Shows one filter chip per decade that EcouteParTheme.decennies derives from l, bound to a
 * caller-owned MutableState holding the selected decade keys. Each click stores a new list rather
 * than mutating the old one, so Compose sees the change and recomposes the chips with their
 * updated selection.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import fr.talraria.acemymusic.coeur.EcouteParTheme
import fr.talraria.acemymusic.coeur.FicheBiblio

// Décennies en puces cliquables ; un clic ajoute ou retire la décennie de la sélection.
// Une fiche sans décennie est rangée sous la clé -1.

internal class ThemeChipsContent(private val l: List<FicheBiblio>, private val choisies: MutableState<List<Int>>) {
    @Composable
    operator fun FlowRowScope.invoke() {
                    EcouteParTheme.decennies(l).forEach { d ->
                        val cle = d.decennie ?: -1
                        val sel = cle in choisies.value
                        // With choisies at [1990, -1], clicking the 1990 chip leaves [-1], and a
                        // second click appends 1990 at the end. The test tag reuses the key,
                        // giving decennie--1 for the undated group.
                        FilterChip(
                            selected = sel,
                            onClick = {
                                choisies.value = if (cle in choisies.value) choisies.value - cle else choisies.value + cle
                            },
                            label = { Text(d.libelle) },
                            modifier = Modifier.testTag("decennie-$cle"),
                        )
                    }
    }
}
