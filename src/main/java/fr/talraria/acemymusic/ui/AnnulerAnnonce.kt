package fr.talraria.acemymusic.ui

import androidx.compose.material3.SnackbarHostState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.DepotCorrections

/** Annule la correction du fichier visé par l'annonce. */
private suspend fun annulerAnnonce(
    app: RadiosApp,
    barre: SnackbarHostState,
    depot: DepotCorrections,
    ecriture: DemandeEcriture,
    systeme: AccordSysteme,
    annonce: ApresCorrection.Annonce,
) = annuler(app, barre, depot, ecriture, systeme, annonce.fichier)
