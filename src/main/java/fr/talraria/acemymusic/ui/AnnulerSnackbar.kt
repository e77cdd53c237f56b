package fr.talraria.acemymusic.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/** Présente l'annonce dans la barre jusqu'à un geste de l'utilisateur. */
private suspend fun annulerSnackbar(barre: SnackbarHostState, annonce: ApresCorrection.Annonce) =
    barre.showSnackbar(
        message = annonce.barre,
        actionLabel = "↶ Annuler",
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite,
    )
