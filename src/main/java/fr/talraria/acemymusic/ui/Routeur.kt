/*
 * Shows the composable for the destination on top of the navigation stack, wrapped in a saveable
 * state holder keyed by that destination's key so each stack entry keeps its own saved UI state.
 * The back gesture pops the stack, and keys the navigation discards have their saved state removed
 * through a callback refreshed after every composition.
 */
package fr.talraria.acemymusic.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

import fr.talraria.acemymusic.ui.importation.EcranImport

@Composable
fun Routeur(nav: EtatNavigation, modele: RadiosViewModel, telecommande: Telecommande, messages: SnackbarHostState, grille: LazyGridState) {
    val holder = rememberSaveableStateHolder()
    // Les clés oubliées par la navigation libèrent leur état sauvegardé dans le routeur.
    SideEffect { nav.oublier = { cles -> cles.forEach { holder.removeState(it) } } }
    // When disabled at the bottom of the stack, back is left to other handlers or the activity's
    // default.
    BackHandler(enabled = !nav.pile.auFond) { nav.revenir() }
    val sommet = nav.sommet
    val ecran = sommet.ecran
    val retour: () -> Unit = { nav.revenir() }
    val ouvrir: (Ecran) -> Unit = { e -> nav.ouvrir(Destination(e)) }

    // Two entries for the same screen with different keys keep separate saved state.
    holder.SaveableStateProvider(sommet.cle) {
        when (ecran.ecran) {
            Ecran.ACCUEIL -> Accueil(messages, grille, { ouvrir(Ecran.REGLAGES) })
            Ecran.REGLAGES -> EcranReglages(modele, messages, retour, ecran.ongletCles)
            Ecran.CORRIGER -> {
                val categorieId = ecran.param.toLongOrNull()
                if (categorieId != null) {
                    EcranCorrigerTags(categorieId, retour, nav)
                } else {
                    // LaunchedEffect(Unit) runs once while this branch stays composed, so a
                    // non-numeric parameter pops this screen a single time.
                    LaunchedEffect(Unit) { nav.revenir() }
                }
            }
            Ecran.RANGER -> EcranRanger(retour)
            Ecran.TRANSFERT -> EcranTransfert(retour)
            Ecran.IMPORT -> EcranImport(retour)
            Ecran.BIBLIOTHEQUE -> EcranMaMusique(ecran, retour)
            Ecran.AIMES -> EcranAimes(modele, messages, telecommande, retour)
            Ecran.FICHE_TITRE -> {
                val parties = ecran.param.split('\u001f')
                EcranFicheTitre(
                    parties[0], parties.getOrElse(1) { "" }, modele, retour,
                    parties.getOrNull(2)?.toLongOrNull(),
                )
            }
            Ecran.RECHERCHE_TITRES -> EcranRechercheTitres(ecran.param, retour)
            Ecran.THEMES -> EcranThemes(retour)
            Ecran.PLAYLISTS -> EcranPlaylistsRecues(ecran.param, retour)
            Ecran.DECOUVERTES -> EcranDecouvertes(retour)
            Ecran.MA_RADIO -> EcranMaRadio(modele, telecommande, retour, { ouvrir(Ecran.LECTURE) })
            Ecran.LECTURE -> EcranLecture(modele, telecommande, retour)
        }
    }
}
