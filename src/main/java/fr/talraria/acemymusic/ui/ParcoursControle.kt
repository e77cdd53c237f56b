package fr.talraria.acemymusic.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.TagsControles

/** Parcours de contrôle d'une liste de fiches : ouvre l'une après l'autre celles qui restent
 *  à corriger, en sautant celles déjà passées ou dont la recherche auto est en pause. */
object ParcoursControle {

    /** File du parcours en cours ; vide = aucun parcours. */
    var ordre by mutableStateOf<List<Long>>(emptyList())
        private set

    /** Fiches déjà passées pendant le parcours en cours. */
    private val passes = HashSet<Long>()

    fun actif(id: Long): Boolean = id in ordre

    /** Par fiche du parcours : vrai si elle est à jour ou inconnue des contrôles. */
    private fun controles(app: RadiosApp): Map<Long, Boolean> {
        val fiches = ordre.mapNotNull { app.locaux.fiche(it) }
        val tags = app.controles.raisons(fiches)
        // An id is counted as up to date when it has a non-null entry or no entry at all. Only an
        // entry explicitly mapped to null marks the card as still to correct.
        return ordre.associateWith { id ->
            tags[id] != null || id !in tags
        }
    }

    /** Prochain id à contrôler ; ignore les fiches passées et celles dont la recherche auto
     *  est en pause (sauf la courante). */
    fun prochain(app: RadiosApp, courant: Long?): Long? {
        val controles = controles(app)
        return TagsControles.suivant(
            ordre.map { it to (controles[it] ?: true) },
            courant,
            passes + ordre.filter { it != courant && app.recherchesAuto.enPause(it) },
        )
    }

    /** Nombre de fiches restant à contrôler. */
    fun restants(app: RadiosApp, courant: Long?): Int =
        controles(app).count { (id, ok) -> !ok && (id == courant || id !in passes) }

    /** Ouvre la fiche [id] avec, comme file, les fiches encore à corriger. */
    private fun ouvrir(app: RadiosApp, id: Long) {
        val controles = controles(app)
        // The opened card is always kept in the queue, even if it is passed or up to date, so
        // navigation can place it.
        Navigation.corriger(id, serie = ordre.filter { it == id || (controles[it] == false && it !in passes) })
    }

    /** Démarre un parcours ; rend vrai si une première fiche a été ouverte. */
    fun commencer(app: RadiosApp, liste: List<Long>): Boolean {
        ordre = liste
        passes.clear()
        val premier = prochain(app, null)
        if (premier != null) {
            ouvrir(app, premier)
            return true
        }
        // With nothing to open, the queue is emptied so actif is false for every id.
        ordre = emptyList()
        return false
    }

    /** Marque la fiche courante comme passée et ouvre la suivante ; arrête le parcours s'il
     *  n'y en a plus. */
    fun suivant(app: RadiosApp, courant: Long): Boolean {
        // Marked before calling prochain, so the current card cannot be chosen again.
        passes.add(courant)
        app.corrections.recherches.value[courant]?.second?.let { app.recherchesAuto.noterPropose(courant, it) }
        val prochaine = prochain(app, courant)
        if (prochaine != null) {
            ouvrir(app, prochaine)
            return true
        }
        arreter()
        return false
    }

    fun arreter() {
        ordre = emptyList()
        passes.clear()
    }
}
