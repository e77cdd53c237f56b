/*
 * Draws the Manquants column as one vertical stack: the header, the selection bar, a PC banner in
 * the À obtenir column only, the series row, the ignored-titles banner and, last, a status text.
 * The classes list drives what is shown and what can be selected, while base feeds the batch
 * actions and the PC banner. A batch action writes the ignored titles into ignores, and closing
 * the banner sets ignores back to null. While trouves is null, the results are not ready yet.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.Manquants
import fr.talraria.acemymusic.coeur.ObtenirParPc
import fr.talraria.acemymusic.coeur.RechercheACompleter

/** Contenu de la colonne Manquants (en-tête + barre de sélection + série + bandeaux). */
internal class TitresColonneContenu(
    private val classes: List<Manquants.Classe>,
    private val entete: @Composable (List<Manquants.Classe>?, (() -> Unit)?) -> Unit,
    private val context: Context,
    private val choix: Selection<String>,
    private val base: List<Manquants.Classe>,
    private val vm: MaMusiqueViewModel,
    private val colonne: Colonne,
    private val query: String,
    private val trouves: MutableState<List<Manquants.Classe>?>,
    private val ignores: MutableState<List<Manquants.Voulu>?>,
    private val serie: State<Pair<Int, Int>?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // This is recomputed only when classes changes. An empty result gives the header null,
            // so the header offers no listen-in-series action.
            val fichiersProposes = remember(classes) { RechercheACompleter.fichiersProposes(classes) }
            entete(
                trouves.value,
                fichiersProposes.takeIf { it.isNotEmpty() }
                    ?.let { { ecouterEnSerie(context, it) } },
            )
            val idsSelectionnes = choix.ids
            // The id set is a key as well as base, so selecting or deselecting a title rebuilds
            // the list the batch actions act on.
            val selectionnes = remember(base, idsSelectionnes) {
                base.filter {
                    it.voulu.cle in choix.ids
                }
            }
            // Only the keys of the shown classes count as visible, so a query narrows what the bar
            // works over.
            BarreSelection(
                s = choix,
                visibles = classes.map { it.voulu.cle },
                actions = actionsLotTitres(vm, colonne, selectionnes) {
                    ignores.value = it
                },
            )
            if (colonne == Colonne.A_OBTENIR) {
                BandeauObtenirPc(
                    titres = base.map {
                        ObtenirParPc.Titre(
                            it.voulu.artiste,
                            it.voulu.titre
                        )
                    },
                    libelle = "À obtenir",
                )
            }
            LienDeplaces()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TitresACompleterSerieContent(serie)(this) }
            BandeauIgnores(ignores.value) {
                ignores.value = null
            }
            when {
                // This case is checked first, so while trouves is null the progress text replaces
                // any empty message, even when classes is empty.
                trouves.value == null -> Text("Calcul…", style = MaterialTheme.typography.bodySmall)
                classes.isEmpty() -> Text(
                    when {
                        // A non-blank query takes priority over the column: with query "abc" and
                        // no match, the message names "abc" in either column.
                        query.isNotBlank() -> "Aucun titre ne correspond à « $query »."

                        colonne == Colonne.A_OBTENIR ->
                            "Rien à obtenir : vos titres aimés et entendus sur vos favoris sont sur le téléphone."

                        else -> "Aucun titre en attente d'un téléchargement."
                    }
                )
            }
        }
    }
}
