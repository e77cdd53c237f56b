/*
 * Gives the display label of a reason a file needs identifying.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.RaisonFichierAIdentifier

internal object LibelleRaison : (RaisonFichierAIdentifier) -> CharSequence {
    override fun invoke(raison: RaisonFichierAIdentifier) = raison.libelle
}
