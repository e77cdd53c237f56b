package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.Ecartes
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.coeur.LibellesListes
import fr.talraria.acemymusic.coeur.MesTitresAimes
import fr.talraria.acemymusic.coeur.SourceLecture
import fr.talraria.acemymusic.ui.humeurs.HoteHumeurs

/**
 * L’application : « hôte » la navigation, les messages, la télécommande et
 * la structure commune (bandeau de vérification en haut, zone de contenu
 * en dessous).
 *
 * @param model les radios, inscrites dans le `CompositionLocal` du modèle.
 * @param telecommande la télécommande, inscrite elle aussi dans un
 *   `CompositionLocal`.
 */
@Composable
fun Application(model: RadiosViewModel, telecommande: Telecommande) {
    val navigation = rememberEtatNavigation()
    LaunchedEffect(navigation) {
        Navigation.demandes.collect { navigation.traiter(it) }
    }

    /**
     * La file de messages de l’application, portée par l’hôte : elle survit
     * aux changements d’écran. `showSnackbar` traite ses messages un à un.
     */
    val messages = remember { SnackbarHostState() }
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the message is dismissed. All collectors share this host, so
        // their messages show one at a time instead of replacing each other.
        model.messages.collect { message -> messages.showSnackbar(message) }
    }
    val contexte = LocalContext.current
    val radios = getRadios(contexte)
    // Les messages assortis d’une annulation.
    LaunchedEffect(Unit) {
        model.annulables.collect { annulable ->
            annulable(messages, annulable.texte, annulable.annuler)
        }
    }
    /**
     * Les titres exclus d’une humeur : annulables, l’annulation les
     * réintègre.
     */
    LaunchedEffect(Unit) {
        radios.humeurs.recents.collect { exclu ->
            val texte = LibellesListes.exclu(exclu.titre, exclu.humeurNom)
            annulable(messages, texte) {
                radios.humeurs.reintegrer(
                    exclu.humeurId, Ecartes.cle(exclu.artiste, exclu.titre),
                )
            }
        }
    }
    /**
     * Les titres écartés puis repris : annoncés une fois ; « Voir » ouvre
     * la Bibliothèque.
     */
    val reprisItem by radios.humeurs.reprisAAnnoncer.collectAsStateWithLifecycle()
    LaunchedEffect(reprisItem) {
        // Clearing the count sets this key to zero or below, which reruns the effect; this guard
        // keeps that rerun silent.
        if (reprisItem <= 0) return@LaunchedEffect
        val resultat = messages.showSnackbar(
            LibellesListes.reprisDesEcartes(reprisItem),
            actionLabel = "Voir",
            withDismissAction = true,
        )
        // The count is cleared only after the message ends. If the count changes while the message
        // is shown, the effect is cancelled and restarts with the new number, so the same titles
        // are announced only once.
        radios.humeurs.reprisAnnonces()
        if (resultat == SnackbarResult.ActionPerformed) {
            Navigation.ouvrir(Destination.bibliotheque())
        }
    }
    /**
     * La mémoire de scroll des listes, portée par l’hôte : elle survit au
     * changement d’écran.
     */
    val grille = rememberLazyGridState()
    /**
     * Les lectures demandées par la bibliothèque locale. Les origines et les
     * noms d’affichage déposés dans `LectureLocale` sont consommés au
     * passage vers la télécommande.
     */
    val ecouteLocale by LectureLocale.demande.collectAsStateWithLifecycle()
    val app = getRadios(LocalContext.current)
    LaunchedEffect(ecouteLocale) {
        val ecoute = ecouteLocale ?: return@LaunchedEffect
        // Consommée au passage : un seul enchaînement par demande.
        LectureLocale.demande.value = null
        // Reprise locale depuis l’origine de la demande, si elle est connue.
        LectureLocale.origines.remove(ecoute)?.let { (origine, detiteulee) ->
            app.repriseLocale.commencer(ecoute, origine, detiteulee)
        }
        // Name priority: the one stored in noms, then "Ma musique" for LectureChezMoi items, then
        // MesTitresAimes.nom. Unlike origines, noms entries are kept.
        val source = SourceLecture(ecoute, LectureLocale.noms[ecoute]
            ?: if (LectureChezMoi.est(ecoute)) "Ma musique" else MesTitresAimes.nom(ecoute))
        telecommande.ecouter(source)
        // L’écran de lecture ne s’ouvre que si la demande le prévoit.
        if (LectureLocale.ouvrirLecture) {
            Navigation.ouvrir(Ecran.LECTURE)
        }
    }

    /**
     * L’écran reste allumé tant que l’écran de lecture est affiché.
     */
    EcranMaintenuAllume(telecommande, navigation.sommet.ecran.ecran == Ecran.LECTURE)
    val bandeau = bandeauVerificationVisible()

    Column(Modifier.fillMaxSize()) {
        BandeauVerification()
        BandeauQuoiDeNeuf()
        Box(
            Modifier.weight(1f).fillMaxWidth()
                .then(if (bandeau) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier),
        ) {
            CompositionLocalProvider(
                LocalTelecommande provides telecommande,
                LocalModeleRadios provides model,
            ) {
                Routeur(navigation, model, telecommande, messages, grille)
            }
            // Declared after the router in the Box, these hosts draw on top of every screen.
            HoteSuppression()
            HoteApresCorrection()
            HoteHumeurs(telecommande, model)
        }
    }
}

/**
 * Affiche un message assorti d’une action « Annuler » ; si l’utilisateur la
 * choisit, `annuler` est exécuté.
 */
private suspend fun annulable(messages: SnackbarHostState, texte: String, annuler: () -> Unit) {
    val resultat = messages.showSnackbar(
        message = texte, actionLabel = "↶ Annuler", withDismissAction = true,
        duration = SnackbarDuration.Long,
    )
    // Only a tap on the action undoes; a timeout or dismissal keeps the change.
    if (resultat == SnackbarResult.ActionPerformed) annuler()
}
