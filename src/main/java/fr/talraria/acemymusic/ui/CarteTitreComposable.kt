/*
 * Packs every argument of a title card into an object that Compose can call as a (Composer, Int)
 * function. Each call hands the stored values to CarteTitreCompose in declaration order, followed
 * by the composer and the int it receives.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import fr.talraria.acemymusic.coeur.ContexteTitre

internal class CarteTitreComposable(
    private val artiste: String,
    private val titre: String,
    private val modifier: Modifier,
    private val affichee: String,
    private val sousTitre: String,
    private val videoId: String,
    private val aime: Boolean?,
    private val surAime: () -> Unit,
    private val stationId: String,
    private val sobre: Boolean,
    private val ouvrirLecture: Boolean,
    private val surClic: () -> Unit,
    private val infosCarte: DemandeInfos,
    private val contexte: ContexteTitre,
    private val selection: Selection,
    private val masque: Int,
    private val masque1: Int,
    private val masque2: Int,
) : (Composer, Int) -> Unit {
    /**
     * The three masks and p2 pass through untouched, so any change to CarteTitreCompose's
     * parameter order must be mirrored here.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) = CarteTitreCompose(
        artiste,
        titre,
        modifier,
        affichee,
        sousTitre,
        videoId,
        aime,
        surAime,
        stationId,
        sobre,
        ouvrirLecture,
        surClic,
        infosCarte,
        contexte,
        selection,
        masque,
        masque1,
        masque2,
        p1,
        p2,
    )
}
