package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.EtatTitre
import fr.talraria.acemymusic.donnees.AssociationLocale

/**
 * Click handler as an object. It keeps the card's state and callbacks, and each click hands all of
 * them to toucherTitre.
 */
internal class CarteTitreClic(
    private val etat: EtatTitre,
    private val context: Context,
    private val ouvrirLecture: Boolean,
    private val app: RadiosApp,
    private val artiste: String,
    private val titre: String,
    private val apresAssociation: (Long) -> Unit,
    private val propager: State<Long>,
    private val annulable: MutableState<Pair<Long, AssociationLocale?>?>,
) : () -> Unit {
    override fun invoke() {
        toucherTitre(context, artiste, titre, etat, false, ouvrirLecture) { libre ->
            annulable.value = libre to app.locaux.associationDe(artiste, titre)
            apresAssociation(libre)
        }
    }
}
