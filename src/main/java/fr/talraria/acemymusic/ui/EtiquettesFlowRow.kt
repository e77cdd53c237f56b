package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import fr.talraria.acemymusic.coeur.EtatTitre

/** Rend l'étiquette d'état, et la pastille des tags à vérifier s'il y a lieu, en FlowRow. */
@Composable
private fun FlowRowScope.EtiquettesFlowRow(e: EtatTitre) {
    EtiquetteEtat(e)
    // The badge is shown only when the title is on the phone and its tags are flagged.
    if (e is EtatTitre.SurTelephone && e.tagsAVerifier) PastilleTagsAVerifier()
}
