package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.duree.CasDuree

/**
 * Annuaire en lecture seule des durees deja connues (CasDuree), garde en
 * memoire pour interroger les durees sans acces a la base.
 *
 * Une ligne ne compte que si taille ET date correspondent encore au
 * fichier.
 */
object DureesConnues {

    /** id -> (taille, date de modification, mesure). */
    @Volatile
    private var cas: Map<Long, Triple<Long, Long, CasDuree>> = emptyMap()

    /** Le resultat, s'il est encore valable pour CE fichier. */
    fun cas(id: Long, taille: Long, modifie: Long): CasDuree? =
        cas[id]?.takeIf { it.first == taille && it.second == modifie }?.third

    internal fun publier(m: Map<Long, Triple<Long, Long, CasDuree>>) { cas = m }
}
