package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import fr.talraria.acemymusic.coeur.menage.SanteBibliotheque
import fr.talraria.acemymusic.coeur.menage.TypeMenage

/**
 * Une carte de la grille « Santé de la bibliothèque » pour un type de ménage. Pour les
 * doublons, la progression de l'examen en cours est affichée tant qu'il y en a une.
 */
internal class ItemCarteSante(
    private val type: TypeMenage,
    private val bilan: SanteBibliotheque.Bilan,
    private val onOuvrir: (TypeMenage) -> Unit,
    private val doublonsAnalyse: State<Pair<Int, Int>?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Only the duplicates card shows progress; reading the State here recomposes it as the
        // scan advances, and null means no scan is running.
        val progress = if (type == TypeMenage.DOUBLONS) {
            doublonsAnalyse.value?.let { (enCours, total) -> progressionDoublons(enCours, total) }
        } else {
            null
        }
        // The last count sums ids across every finding of this type; the flag is true when the
        // bilan holds none.
        CarteSante(
            type,
            bilan.nombre(type),
            bilan.corrigeables(type),
            bilan.de(type).sumOf { it.ids.size },
            type !in bilan.constats,
            progress,
            { onOuvrir(type) },
        )
    }
}
