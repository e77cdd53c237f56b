package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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

/** Avancement de l'examen des doublons, du genre « Examen : 40 / 120 ». */
private fun progressionDoublons(enCours: Int, total: Int): String = "Examen : $enCours / $total"

/**
 * La carte d'un type de ménage : son libellé, le nombre de constats et de corrigeables, les
 * fichiers touchés, et l'avancement d'un examen en cours.
 */
@Composable
private fun CarteSante(
    type: TypeMenage,
    nombre: Int,
    corrigeables: Int,
    fichiers: Int,
    vide: Boolean,
    progression: String?,
    ouvrir: () -> Unit,
) {
    Card(onClick = ouvrir, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(type.libelle, style = MaterialTheme.typography.titleSmall)
            Text(
                if (vide) "Rien à signaler" else "$nombre constat${if (nombre > 1) "s" else ""} · $corrigeables corrigeable${if (corrigeables > 1) "s" else ""} · $fichiers fichier${if (fichiers > 1) "s" else ""}",
                style = MaterialTheme.typography.bodySmall,
            )
            progression?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary) }
        }
    }
}
