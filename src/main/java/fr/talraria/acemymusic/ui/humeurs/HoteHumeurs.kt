package fr.talraria.acemymusic.ui.humeurs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.ui.RadiosViewModel
import fr.talraria.acemymusic.ui.Telecommande

/**
 * Hôte **global** des deux temps humeurs : choix de l'humeur puis fiche de vérification, par-dessus
 * l'app. Les deux temps sont pilotés par l'état de [DemandeHumeurs].
 */
@Composable
fun HoteHumeurs(telecommande: Telecommande, modele: RadiosViewModel) {
    // Passed to every launch, so both steps start the mood on the same station set.
    val radios = getRadios(LocalContext.current)
    val lancement by DemandeHumeurs.feuille.collectAsStateWithLifecycle()
    // Both states are independent, so both sheets can show at once. Confirming the check sheet
    // reads the pending choice before clearing it, keeping its cfg and apres; with no pending
    // choice it launches with a null cfg.
    val texteFiche by DemandeHumeurs.fiche.collectAsStateWithLifecycle()

    // Temps 1 : feuille de choix de l'humeur ; le choix ferme la feuille puis lance l'humeur.
    lancement?.let { l ->
        FeuilleHumeurs(
            surChoix = { humeur ->
                DemandeHumeurs.feuille.value = null
                DemandeHumeurs.lancer(radios, telecommande, humeur, l.cfg)
                l.apres?.invoke()
            },
            fermer = { DemandeHumeurs.feuille.value = null },
        )
    }

    // Temps 2 : fiche de vérification ; la confirmer ferme aussi la feuille et reprend son lancement.
    texteFiche?.let { texte ->
        FicheHumeur(
            id = texte,
            modele = modele,
            lancer = { humeur ->
                val choix = DemandeHumeurs.feuille.value
                DemandeHumeurs.fiche.value = null
                DemandeHumeurs.feuille.value = null
                DemandeHumeurs.lancer(radios, telecommande, humeur, choix?.cfg)
                choix?.apres?.invoke()
            },
            fermer = { DemandeHumeurs.fiche.value = null },
        )
    }
}
