/*
 * Renders one queue row as a swipe-to-dismiss box, where a full swipe removes the entry and a
 * shared dragged-key state plus offset lifts and shifts the row being dragged. invoke looks up the
 * entry and key by index and builds two remembered callbacks: EtatSwipe confirms swipes and
 * DecalageSwipe sets the vertical translation. It then hands the row body to ContenuLigne, which
 * wraps ItemFileRowContent. glisse and decalage are also passed on to the row body.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Contenu d'une ligne de la file.
 */
internal class FileAttenteItemContent(
    private val items: List<EntreeFile>,
    private val cles: List<String>,
    private val retirer: (EntreeFile) -> Unit,
    private val glisse: MutableState<String?>,
    private val decalage: MutableFloatState,
    private val telecommande: Telecommande,
    private val vues: State<List<EntreeFile>>,
    private val hauteurPx: Float
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items and cles must be index-aligned and longer than index, or these lookups throw.
        val item = items[index]
        val cle = cles[index]
        val itemEtat = rememberUpdatedState(item)
        // Keyed on retirer and item, so a different entry landing at this index gets its own
        // callback.
        val etatSwipe = remember(retirer, item) { EtatSwipe(retirer, item) }
        val etatSwipeCourant = rememberUpdatedState(etatSwipe)
        // The confirm lambda reads etatSwipeCourant on each call, so it always uses the latest
        // EtatSwipe.
        val accessibilite = rememberSwipeToDismissBoxState(
            confirmValueChange = { etatSwipeCourant.value(it) },
        )
        // Both swipe directions dismiss. The graphicsLayer block is remembered per key and reads
        // glisse and decalage when it runs.
        SwipeToDismissBox(
            state = accessibilite,
            backgroundContent = { Box(Modifier) },
            modifier = Modifier
                .height(HAUTEUR_LIGNE)
                // La ligne en cours de glissement passe au-dessus des autres.
                .zIndex(if (glisse.value == cle) 1f else 0f)
                .graphicsLayer(remember(cle) { DecalageSwipe(cle, glisse, decalage) }),
        ) {
            ContenuLigne(telecommande, item, cle, vues, itemEtat, hauteurPx, glisse, decalage)
        }
    }
}

/** Un balayage complet retire l'entrée de la file ; la ligne revient sinon en place. */
private class EtatSwipe(
    private val retirer: (EntreeFile) -> Unit,
    private val item: EntreeFile,
) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(v: SwipeToDismissBoxValue): Boolean {
        // Only Settled is refused. StartToEnd or EndToStart removes the item and accepts the new
        // value.
        if (v == SwipeToDismissBoxValue.Settled) return false
        retirer(item)
        return true
    }
}

/** Décalage vertical de la ligne [cle] pendant qu'on la glisse. */
private class DecalageSwipe(
    private val cle: String,
    private val glisse: MutableState<String?>,
    private val decalage: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(g: GraphicsLayerScope) {
        // Only the dragged row moves. For example, with glisse = "b" and decalage = 40f, row "b"
        // shifts 40 px and every other row stays at 0.
        g.translationY = if (glisse.value == cle) decalage.floatValue else 0f
    }
}

/** La rangée de l'entrée : titre, artiste et poignée de tirage. */
@Composable
private fun RowScope.ContenuLigne(
    telecommande: Telecommande,
    item: EntreeFile,
    cle: String,
    vues: State<List<EntreeFile>>,
    itemEtat: State<EntreeFile>,
    hauteurPx: Float,
    glisse: MutableState<String?>,
    decalage: MutableFloatState,
) {
    val contenu = ItemFileRowContent(telecommande, item, cle, vues, itemEtat, hauteurPx, glisse, decalage)
    // contenu becomes the dispatch receiver, and the outer RowScope is passed explicitly as the
    // extension receiver of invoke.
    with(contenu) { this@ContenuLigne.invoke() }
}
