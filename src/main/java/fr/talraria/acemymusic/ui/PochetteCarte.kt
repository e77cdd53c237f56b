package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.PochetteManuelle
import kotlinx.coroutines.delay

/** Pochette d'une carte : celle trouvée pour la carte, sinon la vignette déjà prête ; lance
 *  une recherche quand la carte est visible et qu'aucune pochette n'est connue. */
@Composable
fun pochetteCarte(artiste: String, titre: String, stationId: String?, album: String?, annee: String?, visible: Boolean): String? {
    val app = LocalContext.current.radios
    val cle = remember(artiste, titre) { PochetteManuelle.cle(artiste, titre) }
    // Keyed on cle so the subscription is only renewed when artist or title changes. -1L is the
    // value used until the first emission. Each emission is a remember key below and forces a new
    // lookup.
    val changements = remember(cle) { app.pochettes.suivre(artiste, titre) }.collectAsStateWithLifecycle(-1L).value
    val trouvee = remember(cle, stationId, album, annee, changements) {
        app.pochettes.pourCarte(artiste, titre, stationId, album, annee)
    }
    val vignette = remember(cle, trouvee, changements) {
        if (trouvee == null) app.pochettes.vignettePrete(artiste, titre) else null
    }
    // The key is trouvee == null rather than trouvee, so a new cover does not restart the effect
    // while one is already known.
    LaunchedEffect(cle, stationId, visible, trouvee == null) {
        if (!visible || trouvee != null || app.recherchesCartes.dejaDemande(cle)) return@LaunchedEffect
        if (!app.pochettes.aChercherPourCarte(artiste, titre, stationId)) return@LaunchedEffect
        // Carte qui défile : attendre un instant avant de lancer la recherche.
        delay(600)
        // This is reached only if the card stayed visible for 600 ms. A change of visibility or
        // key during the delay cancels the effect, and no request is sent.
        app.recherchesCartes.demander(cle, artiste, titre)
    }
    return if (trouvee == null) vignette else trouvee
}

/** Signale si l'élément occupe une surface non nulle à l'écran. */
fun Modifier.visibiliteEcran(surChange: (Boolean) -> Unit): Modifier = this.onGloballyPositioned { c ->
    val r = c.boundsInWindow()
    // A zero width or height counts as not visible.
    surChange(r.width > 0f && r.height > 0f)
}
