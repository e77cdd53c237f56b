package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.EtatTitre
import fr.talraria.acemymusic.donnees.AssociationLocale

/**
 * Wraps the rendering in BoxWithConstraints and passes every argument on unchanged. The nullable
 * surAime, infosCarte, videoId and sousTitre reach BoiteTitreRendu as received, so it must accept
 * their absence.
 */
@Composable
private fun BoiteContenu(
    sobre: Boolean,
    possible: EtatTitre.AAssocier?,
    artiste: String,
    titre: String,
    etat: EtatTitre,
    ouvrirLecture: Boolean,
    stationId: String,
    annulable: MutableState<Pair<Long, AssociationLocale>?>,
    app: RadiosApp,
    propager: MutableState<Long>,
    apresAssociation: (Long) -> Unit,
    ecarte: MutableState<Long?>,
    aime: Boolean?,
    surAime: (() -> Unit)?,
    infosCarte: DemandeInfos?,
    videoId: String?,
    affichee: String,
    sousTitre: String?,
) {
    BoxWithConstraints {
        BoiteTitreRendu(
            sobre,
            possible,
            artiste,
            titre,
            etat,
            ouvrirLecture,
            stationId,
            annulable,
            app,
            propager,
            apresAssociation,
            ecarte,
            aime,
            surAime,
            infosCarte,
            videoId,
            affichee,
            sousTitre,
        )
    }
}
