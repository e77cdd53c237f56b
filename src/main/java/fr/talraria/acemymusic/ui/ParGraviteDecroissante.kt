/*
 * Orders reasons from highest gravity to lowest by swapping the compared operands.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.RaisonFichierAIdentifier

internal class ParGraviteDecroissante : Comparator<RaisonFichierAIdentifier> {
    override fun compare(a: RaisonFichierAIdentifier, b: RaisonFichierAIdentifier) = b.gravite.compareTo(a.gravite)
}
