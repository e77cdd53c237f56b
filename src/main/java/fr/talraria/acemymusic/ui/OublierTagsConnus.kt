/*
 * Forgets the known tags of one indexed file by calling tagsConnus.oublier with a one-id list and
 * true.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.FichierIndexe

import kotlinx.coroutines.CoroutineScope

class OublierTagsConnus(
    private val app: RadiosApp,
    private val indexe: FichierIndexe,
) {
    /**
     * Oublie les tags connus de ce fichier.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        app.tagsConnus.oublier(listOf(indexe.id), true)
    }
}
