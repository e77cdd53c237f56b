/*
 * Callback that opens the correction screen for one file and passes the ids of every file to
 * identify as the series.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.FichierAIdentifier
import fr.talraria.acemymusic.donnees.FichierIndexe

internal class CorrigerFichiers(private val fichier: FichierIndexe, private val identifiants: List<FichierAIdentifier>) : () -> Unit {
    override fun invoke() = Navigation.corriger(fichier.id, serie = identifiants.map { it.id })
}
