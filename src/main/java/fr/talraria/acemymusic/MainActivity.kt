package fr.talraria.acemymusic

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import fr.talraria.acemymusic.ui.Application
import fr.talraria.acemymusic.ui.BarreRattachement
import fr.talraria.acemymusic.ui.Destination
import fr.talraria.acemymusic.ui.DialogueApresAssociation
import fr.talraria.acemymusic.ui.Ecran
import fr.talraria.acemymusic.ui.FeuilleTaguerDossier
import fr.talraria.acemymusic.ui.HoteInformations
import fr.talraria.acemymusic.ui.Navigation
import fr.talraria.acemymusic.ui.PropositionDossierMusic
import fr.talraria.acemymusic.ui.PropositionLiaison
import fr.talraria.acemymusic.ui.RadiosViewModel
import fr.talraria.acemymusic.ui.Telecommande
import fr.talraria.acemymusic.ui.ThemeRadios
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Activité de l'application : elle héberge l'interface Jetpack Compose,
 * possède le [RadiosViewModel] et la [Telecommande] du service de lecture,
 * et lit dans l'intent l'écran demandé (recherche vocale, playlist, lecture).
 */
class MainActivity : ComponentActivity() {

    /** Modèle de vue partagé par les écrans. */
    private val modele: RadiosViewModel by viewModels()

    /** Télécommande du service de lecture (créée dans onCreate). */
    private lateinit var telecommande: Telecommande

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Created before lireEcran because a voice search is handed straight to the remote
        // control.
        telecommande = Telecommande(this)
        // Une activité recréée ne relit pas l'instruction de l'intent initial.
        if (savedInstanceState == null) lireEcran(intent)
        setContent {
            ThemeRadios {
                Application(modele, telecommande)
                HoteInformations(modele)
                BarreRattachement()
                DialogueApresAssociation()
                FeuilleTaguerDossier()
                PropositionDossierMusic()
                PropositionLiaison()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Read once so the YouTube and track sides get the same preload setting.
        val prechargement = radios.sobriete.prechargement
        radios.youtube.premierPlan(prechargement)
        radios.auPremierPlan = true
        radios.morceaux.premierPlan(radios.portee, prechargement)
        // Balayage des contenus locaux à chaque retour au premier plan.
        radios.locaux.rescanner()
        // Traitement de la liaison au lancement ; une erreur est ignorée.
        radios.portee.launch(Dispatchers.IO) { runCatching { radios.liaison.auLancement() } }
        // Connexion au service de lecture.
        telecommande.connecter()
    }

    override fun onStop() {
        // L'application quitte le premier plan.
        radios.youtube.premierPlan(false)
        radios.auPremierPlan = false
        // Foreground is left with preloading off, mirroring onStart.
        radios.morceaux.premierPlan(
            radios.portee,
            false,
        )
        // Déconnexion du service de lecture.
        telecommande.liberer()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Activité déjà affichée : l'instruction du nouvel intent arrive ici.
        lireEcran(intent)
        // Stored after lireEcran so getIntent returns the intent with its consumed action and
        // extras already cleared.
        setIntent(intent)
    }

    /**
     * Lit l'instruction qui amène l'écran : une recherche vocale
     * (`MEDIA_PLAY_FROM_SEARCH`, lancée puis écran de lecture), une playlist
     * à ouvrir, ou l'écran de lecture ; tout autre intent ne change rien.
     * Les extras lus sont effacés pour qu'une recréation ne les rejoue pas.
     */
    private fun lireEcran(intent: Intent?) {
        // The voice search wins over any playlist or screen extra carried by the same intent.
        if (intent != null && intent.action == MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) {
            // Clearing the action keeps this intent, which stays the activity's intent, from
            // starting the search a second time.
            intent.action = null
            telecommande.jouerRecherche(
                intent.getStringExtra(SearchManager.QUERY).orEmpty(),
                intent.extras,
            )
            Navigation.depuisExterieur(Destination.de(Ecran.LECTURE))
            return
        }
        if (intent != null) {
            val identifiant = intent.getStringExtra(EXTRA_PLAYLIST)
            // A playlist request wins over EXTRA_ECRAN, which is left in place.
            if (identifiant != null) {
                intent.removeExtra(EXTRA_PLAYLIST)
                // Pile : accueil, liste des playlists, puis la playlist demandée.
                Navigation.depuisExterieur(
                    Destination.ACCUEIL,
                    Destination.playlists(),
                    Destination.playlists(identifiant),
                )
                return
            }
        }
        // Only the exact value ECRAN_LECTURE opens playback; any other value is ignored and its
        // extra is kept.
        if (intent != null && intent.getStringExtra(EXTRA_ECRAN) == ECRAN_LECTURE) {
            intent.removeExtra(EXTRA_ECRAN)
            Navigation.depuisExterieur(Destination.de(Ecran.LECTURE))
        }
    }

    /**
     * Public so other components can build intents that lireEcran understands.
     */
    companion object {
        /** Extra d'intent : identifiant d'une playlist à ouvrir. */
        const val EXTRA_PLAYLIST = "fr.talraria.acemymusic.PLAYLIST"

        /** Extra d'intent : nom d'un écran à ouvrir. */
        const val EXTRA_ECRAN = "fr.talraria.acemymusic.ECRAN"

        /** Valeur d'[EXTRA_ECRAN] : l'écran de lecture. */
        const val ECRAN_LECTURE = "lecture"
    }
}
