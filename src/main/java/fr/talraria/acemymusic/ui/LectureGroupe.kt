/*
 * Callable that plays a group's entries in a shuffled order, passing their ids, an origin built
 * from the group name, and shuffle mode on.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.FicheBiblio

internal class LectureGroupe(
    private val fiches: List<FicheBiblio>,
    private val origineGroupe: (String) -> String,
    private val nom: String,
) : () -> Unit {
    override fun invoke() {
        // Le deuxième paramètre garde sa valeur par défaut.
        lireFichiersLocaux(fiches.shuffled().map { it.id }, origine = origineGroupe(nom), melange = true)
    }
}
