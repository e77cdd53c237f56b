/*
 * Builds the named groups of library entries shown for the current view, reading each state value
 * at call time. Artists and albums come from trouves and are sorted case-insensitively through
 * trierParCle. Lists instead take their entries from fiches.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.ListesAuto
import fr.talraria.acemymusic.coeur.trierParCle
import java.util.Locale

/**
 * Construit les groupes selon la vue (artistes, albums, listes) à partir des fiches ; les autres vues n'ont pas de groupes.
 */
internal class GroupesBibliotheque(
    private val trouves: List<FicheBiblio>,
    private val vue: MutableState<VueBibliotheque>,
    private val listes: MutableState<List<ListesAuto.Liste>>,
    private val fiches: State<List<FicheBiblio>>,
) {
    fun groupes(): List<Pair<String, List<FicheBiblio>>> {
        val bibliotheque = vue.value
        return when (bibliotheque) {
            // Entries with a blank first identity component share the "Interprète inconnu" group.
            // Keys stay case-sensitive, so "ABBA" and "abba" form two groups that sort side by
            // side.
            VueBibliotheque.ARTISTES -> trouves
                .groupBy { it.identite.first.ifBlank { "Interprète inconnu" } }
                .toList()
                .trierParCle { it.first.lowercase(Locale.ROOT) }
            // Entries with a blank album are dropped rather than grouped.
            VueBibliotheque.ALBUMS -> trouves
                .filter { it.album.isNotBlank() }
                .groupBy { it.album }
                .toList()
                .trierParCle { it.first.lowercase(Locale.ROOT) }
            VueBibliotheque.LISTES -> listes.value.map { l ->
                val ids = l.ids.toSet()
                // Entries keep the order of fiches, not of l.ids, and an id repeated in the list
                // yields one entry.
                l.nom to fiches.value.filter { it.id in ids }
            }
            // The when has no else, so any new view value must be placed here.
            VueBibliotheque.MES_LISTES,
            VueBibliotheque.DOSSIERS,
            VueBibliotheque.TITRES,
            VueBibliotheque.LIBRES,
            VueBibliotheque.LONGS,
            VueBibliotheque.A_IDENTIFIER,
            VueBibliotheque.NON_CONTROLES,
            VueBibliotheque.DOUBLONS -> emptyList()
        }
    }
}
