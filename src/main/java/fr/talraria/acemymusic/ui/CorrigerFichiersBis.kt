/*
 * Callback that opens the correction screen for the given file, with the ids of all files to
 * identify passed as the series.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.FichierAIdentifier
import fr.talraria.acemymusic.donnees.FichierIndexe

private class CorrigerFichiersBis(private val fichier: FichierIndexe, private val identifiants: List<FichierAIdentifier>) : () -> Unit {
    override fun invoke() = Navigation.corriger(fichier.id, serie = identifiants.map { it.id })
}
