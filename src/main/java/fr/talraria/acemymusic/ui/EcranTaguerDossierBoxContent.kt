/*
 * Lays out the folder-tagging screen's columns according to the available width: at 600 dp or more
 * every TagsDossier.Colonne entry sits side by side, and below that a tab row shows one at a time.
 * Each pane goes through Contenu, which reads a file's check from the shared choix map and falls
 * back to the analysis result's coche flag, so untouched files show their classification. Toggles
 * assign a new map to choix instead of changing it in place, which is what lets Compose notice the
 * change. Bulk toggles give one value to all the ids passed.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.LotTagsDossier
import fr.talraria.acemymusic.coeur.TagsDossier
import fr.talraria.acemymusic.donnees.FichierIndexe

/**
 * La disposition de l'écran, selon la largeur offerte.
 *
 * À partir de 600 dp, les colonnes sont affichées côte à côte, à parts égales. En dessous, un
 * seul volet tient, et l'on bascule entre les colonnes par des onglets.
 */
private class EcranTaguerDossierBoxContent(
    private val app: RadiosApp,
    private val x: LotTagsDossier.Analyse,
    private val choix: MutableState<Map<Long, Boolean>>,
    private val fiches: State<Map<Long, FichierIndexe>>,
) {
    /**
     * The getter builds a new lambda on each read, and the lambda needs a BoxWithConstraints
     * receiver so that maxWidth is known.
     */
    @get:Composable
    val Content: @Composable BoxWithConstraintsScope.() -> Unit
        get() = {
            val colonnes = TagsDossier.Colonne.entries
            if (maxWidth >= 600.dp) {
                Row(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every column gets weight(1f), so with n columns each takes 1/n of the row
                    // width left after the 8 dp gaps.
                    colonnes.forEach { colonne ->
                        colonne.Contenu(
                            app, x, choix, fiches,
                            Modifier.weight(1f),
                        )
                    }
                }
            } else {
                // rememberSaveable keeps the chosen tab across recomposition and configuration
                // changes, starting on the first column, index 0.
                var page by rememberSaveable { mutableIntStateOf(0) }
                Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    TabRow(selectedTabIndex = page) {
                        colonnes.forEachIndexed { i, colonne ->
                            colonne.Titre(x, page == i) { page = i }
                        }
                    }
                    // page indexes colonnes directly; only the tabs set it, and they use indices
                    // from this same entries list.
                    colonnes[page].Contenu(app, x, choix, fiches, Modifier.fillMaxSize().padding(horizontal = 8.dp))
                }
            }
        }
}

/** Le volet d'une colonne : ses fichiers, cochés d'après [choix] ou, à défaut, le classement. */
@Composable
private fun TagsDossier.Colonne.Contenu(
    app: RadiosApp,
    x: LotTagsDossier.Analyse,
    choix: MutableState<Map<Long, Boolean>>,
    fiches: State<Map<Long, FichierIndexe>>,
    modifier: Modifier,
) = ColonneTaguer(
    app,
    x,
    this,
    fiches.value,
    { l -> choix.value[l] ?: (x.resultat(l)?.coche ?: false) },
    { l, v -> choix.value = choix.value + (l to v) },
    { ids, v -> choix.value = choix.value + ids.associateWith { v } },
    modifier,
)

/** L'onglet d'une colonne, avec son nombre de fichiers. */
@Composable
private fun TagsDossier.Colonne.Titre(x: LotTagsDossier.Analyse, choisi: Boolean, choisir: () -> Unit) =
    Tab(selected = choisi, onClick = choisir, text = { Text("$titre (${x.colonne(this).size})") })
