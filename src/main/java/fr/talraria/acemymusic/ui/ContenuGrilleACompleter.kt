/*
 * Acts as a grid-content function object that keeps fourteen values and forwards them to
 * contenuGrilleACompleter. When the lazy grid calls invoke, the stored values are passed in
 * constructor order and the received LazyGridScope is added as the last argument.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.Manquants

/**
 * The values are fixed at construction, so changing one means building a new instance.
 */
internal class ContenuGrilleACompleter(private val flag: Boolean, private val items: List<Any?>, private val selection: Selection, private val model: MaMusiqueViewModel, private val content: Function4<Int, Any?, Composer, Int, Unit>, private val context: Context, private val classes: List<Manquants.Classe>, private val colonne: Colonne, private val text: String, private val ensemble: MutableState<Set<String>>, private val choix: MutableState<String?>, private val serie: State<Pair<Int, Int>?>, private val compteur: MutableIntState, private val nombre: State<Int>) : (LazyGridScope) -> Unit {
    override fun invoke(lazyScope: LazyGridScope) = contenuGrilleACompleter(flag, items, selection, model, content, context, classes, colonne, text, ensemble, choix, serie, compteur, nombre, lazyScope)
}
