/*
 * Passes the current found entries, the chosen folder and the seulement flag to
 * DossiersBiblio.titres, which gets each entry's folder through the lambda.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.coeur.FicheBiblio

/**
 * Délègue à DossiersBiblio.titres en projetant chaque morceau sur son dossier.
 */
internal class TitresDossiers(
    private val tousTrouves: MutableState<List<FicheBiblio>>,
    private val dossier: MutableState<String>,
    private val seulement: MutableState<Boolean>,
) {
    /**
     * The states are read on each call, not captured at construction.
     */
    fun titres() = DossiersBiblio.titres(
        tousTrouves.value,
        dossier.value,
        seulement.value,
    ) { biblio -> biblio.dossier }
}
