/*
 * Builds a preview for every given mood in a single pass. Tracks excluded by ExclusionsMaRadio are
 * removed first, and the remaining ones are turned once into records through FichesHumeur. For
 * each mood, the records whose keys are excluded for that mood are then dropped before
 * SelectionHumeur retains titles. The records, the timestamp and the tempo count are shared by all
 * moods.
 */
package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.humeur.Exclusions
import fr.talraria.acemymusic.coeur.humeur.ExclusionsHumeur
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.coeur.humeur.SelectionHumeur
import kotlin.random.Random

/**
 * L'aperçu de chaque humeur, **calculé d'un coup** pour toutes les humeurs données.
 */
class ApercuHumeurs(private val radios: RadiosApp) {
    /**
     * Results are keyed by humeur.id, so with associate a duplicate id keeps only the last
     * preview.
     */
    fun calculer(
        humeurs: List<Humeur>,
        morceaux: List<Morceau>,
        exclusions: ExclusionsHumeur,
    ): Map<String, ApercuHumeur> {
        val exclusCentrales = ExclusionsMaRadio.ids(radios)
        val fiches =
            FichesHumeur(radios) { m ->
                radios.locaux.fiche(m.id)?.biblio()?.identite ?: (m.artiste to m.titre)
            }.de(morceaux.filterNot { it.id in exclusCentrales })
        // This is read once, in seconds, so every mood is judged at the same instant.
        val maintenant = System.currentTimeMillis() / 1000
        // The count is taken over the whole pool before any per-mood exclusion.
        val tempoConnu = SelectionHumeur.tempoConnu(fiches)

        return humeurs.associate { humeur ->
            val exclus = Exclusions.cles(exclusions, humeur.id)
            val choix =
                SelectionHumeur.retenir(humeur, fiches.filterNot { Normalisation.cleAime(it.artiste, it.titre) in exclus }, maintenant)
            // Le tempo du pool n'est rapporté que pour les humeurs qui l'exigent.
            val tempo = humeur.criteres.tempoRequis
            // The fixed seed Random(7) gives the same three ids for the same retained list on each
            // call.
            humeur.id to ApercuHumeur(
                nombre = choix.titres.size,
                elargi = choix.elargi,
                manque = choix.manque,
                premiers = choix.titres.shuffled(Random(7)).take(3).map { it.id },
                tempoConnu = if (tempo) tempoConnu else 0,
                total = if (tempo) fiches.size else 0,
            )
        }
    }
}
