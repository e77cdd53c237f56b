/*
 * Draws the title card for one grid index. Its subtitle is built from the wanted title's fields
 * and, when the PC view is visible, from the title's PC state.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.ContexteTitre
import fr.talraria.acemymusic.coeur.Manquants
import fr.talraria.acemymusic.donnees.VueObtenirPc

internal class TitresItemContenu(
    private val liste: List<Manquants.Classe>,
    private val choix: Selection<String>,
    private val vm: MaMusiqueViewModel,
    private val pcState: State<VueObtenirPc>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val c = liste[index]
        val v = c.voulu
        // Null parts are dropped and the rest are joined with " · ". A blank artist is omitted. "3
        // diffusions" appears only when there is more than one broadcast. A PC detail goes in
        // parentheses after the state label.
        CarteTitre(
            artiste = v.artiste,
            titre = v.titre,
            sousTitre = listOfNotNull(
                v.artiste.takeIf { it.isNotBlank() },
                v.station?.let { vm.nomStation(it) },
                v.origine.libelle,
                v.diffusions.takeIf { it > 1 }?.let { "$it diffusions" },
                pcState.value.takeIf { it.visible }?.etats?.get(v.cle)?.let { etat ->
                    etat.libelle + (pcState.value.details[v.cle]?.let { " ($it)" } ?: "")
                },
            ).joinToString(" · "),
            infos = DemandeInfos(v.artiste, v.titre, stationId = v.station),
            contexte = ContexteTitre.MA_MUSIQUE,
            selection = choix,
        )
    }
}
