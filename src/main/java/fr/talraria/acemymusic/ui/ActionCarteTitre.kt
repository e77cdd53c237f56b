/*
 * Renders the state button only when no file suggestion is pending, so a non-null possible renders
 * nothing here. When the button reports a file, the callback records that file with
 * app.locaux.associationDe's result for undo, then sets propager and calls apresAssociation.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.EtatTitre
import fr.talraria.acemymusic.donnees.AssociationLocale

@Composable
private fun actionCarteTitre(
    possible: EtatTitre.AAssocier?,
    artiste: String,
    titre: String,
    etat: EtatTitre,
    ouvrirLecture: Boolean,
    stationId: String,
    annulable: MutableState<Pair<Long, AssociationLocale?>?>,
    app: RadiosApp,
    propager: MutableState<Long>,
    apresAssociation: (Long) -> Unit,
) {
    if (possible == null) {
        fr.talraria.acemymusic.ui
            .BoutonEtat(artiste, titre, etat, ouvrirLecture, stationId) { libre ->
                // arme l'Annuler puis propage
                annulable.value = libre to app.locaux.associationDe(artiste, titre)
                propager.value = libre
                apresAssociation(libre)
            }
    }
}
