package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.PassagesParles

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Passages parlés — mémoire en RAM chargée depuis le DAO.
 *
 * Les ÉCHECS sont datés : une entrée qui n'est pas à jour redevient examinable après [REESSAI_S].
 */
class PassagesParlesDepot(private val dao: () -> PassagesParlesDao) {

    /**
     * Null until the first charger(); until then de() answers null for every key.
     */
    private val lignes = MutableStateFlow<Map<String, PassageParleLocal>?>(null)

    fun charger(): Map<String, PassageParleLocal> =
        lignes.value ?: synchronized(this) {
            // Checked again under the lock so that concurrent first calls read the DAO only once.
            lignes.value ?: dao().tous().associateBy { it.cle }.also { lignes.value = it }
        }

    fun ranger(l: List<PassageParleLocal>) {
        if (l.isEmpty()) return
        synchronized(this) {
            dao().ranger(l)
            // The DAO is written first, so memory changes only if that succeeds. A new entry
            // replaces any entry with the same key.
            lignes.value = charger() + l.associateBy { it.cle }
        }
    }

    fun noter(cle: String, r: PassagesParles.Resultat, maintenantS: Long) =
        ranger(listOf(PassageParleLocal(cle, 1, r.finOuverture, r.debutFermeture, maintenantS)))

    /** Résultat à jour déjà en mémoire pour [cle], sinon null. */
    fun de(cle: String?): PassagesParles.Resultat? =
        cle?.let { lignes.value?.get(it) }?.takeIf { it.aJour }?.resultat

    fun noterEchec(cle: String, maintenantS: Long) =
        ranger(listOf(PassageParleLocal(cle, 0, le = maintenantS)))

    /**
     * À scanner parmi [cles] : jamais jugé, ou pas à jour depuis au moins [REESSAI_S].
     * À jour = jamais réexaminé.
     */
    fun aExaminer(
        cles: Collection<String>,
        connues: Map<String, PassageParleLocal>,
        maintenantS: Long,
    ): List<String> = cles.distinct().filter { cle ->
        val l = connues[cle] ?: return@filter true
        // REESSAI_S is 604800 s, so an entry dated 1000 is examined again from 605800 on.
        !l.aJour && maintenantS - l.le >= REESSAI_S
    }

    /** Déplace l'entrée de [avant] vers [apres] si [apres] est libre : 1 si fait, 0 sinon. */
    fun remplacerCle(avant: String, apres: String): Int {
        val l = charger()[avant] ?: return 0
        if (charger()[apres] != null) return 0
        ranger(listOf(l.copy(cle = apres)))
        return 1
    }

    companion object {
        /** Une entrée pas à jour datant de plus longtemps redevient examinable. */
        const val REESSAI_S = 7L * 24 * 3600
    }
}
