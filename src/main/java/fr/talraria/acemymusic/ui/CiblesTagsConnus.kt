package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.donnees.DepotEcritureTagsConnus

/**
 * Sélection des plages soumises à la mise à jour des fichiers : seules celles qui
 * ne sont pas en lecture seule sont tentées comme cible d'écriture.
 */
object CiblesTagsConnus {
    /**
     * Any non-null lectureSeule excludes the entry.
     */
    fun ecrivable(apercu: DepotEcritureTagsConnus.Apercu): Boolean =
        apercu.lectureSeule == null

    /**
     * An empty selection means every entry. Read-only entries are always dropped, so the result
     * can be shorter than aOublier's for the same input.
     */
    fun aEcrire(
        apercu: List<DepotEcritureTagsConnus.Apercu>,
        selection: Set<Long>,
    ): List<Long> = apercu
        .filter { ecrivable(it) && (selection.isEmpty() || it.id in selection) }
        .map { it.id }

    /** Identifiants de l'aperçu retenus par la sélection (tous si elle est vide), lecture seule comprise. */
    fun aOublier(
        apercu: List<DepotEcritureTagsConnus.Apercu>,
        selection: Set<Long>,
    ): List<Long> = apercu
        .map { it.id }
        .filter { selection.isEmpty() || it in selection }
}
