/*
 * Counts, for each library view, how many of the given entries belong to it, reading each state's
 * current value once before counting. Artists and albums are counts of distinct values, with blank
 * album names left out. The folder entry is added only when a tree is loaded, so otherwise the map
 * has no key for that view.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.menage.AnalyseDoublons

/** Compteurs affichés sur les vignettes de chaque collection. */
internal fun CompteVues(
    trouves: List<FicheBiblio>,
    doublonsState: State<AnalyseDoublons?>,
    libresState: MutableState<Set<Long>>,
    longsState: MutableState<Set<Long>>,
    idsNonControles: Set<Long>,
    arbreState: MutableState<DossiersBiblio.Arbre?>,
): Map<VueBibliotheque, Int> {
    // A null analysis counts zero duplicates, since orEmpty then gives an empty set.
    val doublons = doublonsState.value
    val libres = libresState.value
    val longs = longsState.value
    val arbre = arbreState.value
    return mapOf(
        VueBibliotheque.DOUBLONS to trouves.count { it.id in doublons?.enTrop.orEmpty() },
        VueBibliotheque.LIBRES to trouves.count { it.id in libres },
        VueBibliotheque.LONGS to trouves.count { it.id in longs },
        VueBibliotheque.NON_CONTROLES to trouves.count { it.id in idsNonControles },
        VueBibliotheque.TITRES to trouves.size,
        VueBibliotheque.ARTISTES to trouves.map { it.cles.artisteMinuscules }.toSet().size,
        VueBibliotheque.ALBUMS to trouves.filter { it.album.isNotBlank() }.map { it.album }.toSet().size,
    ) + (arbre?.let { mapOf(VueBibliotheque.DOSSIERS to it.taille) } ?: emptyMap())
}
