/*
 * Keeps ignored and replaced duration entries attached to the right audio items when ids and files
 * change, using an audio key where one is known and id, size and modification time otherwise.
 * completer fills missing keys, suivre moves entries from one key to another, ignores and
 * remplacements resolve entries against the items present, and elaguer drops entries that match
 * nothing present. Each returns a new state, set or list instead of changing its input.
 */
package fr.talraria.acemymusic.coeur.duree

import fr.talraria.acemymusic.coeur.menage.RemplacementDuree

object ReferencesDurees {
    data class Present(val id: Long, val taille: Long, val modifie: Long, val cle: String?)

    /**
     * Keys are looked up only for entries lacking one; when nothing changes, including when cleDe
     * returns null, the same instance is returned.
     */
    fun completer(e: EtatDurees, cleDe: (Long) -> String?): EtatDurees {
        val ignores = e.ignores.map { if (it.cleAudio == null) it.copy(cleAudio = cleDe(it.id)) else it }
        val remplacements = e.remplacements.map { if (it.cleAudio == null) it.copy(cleAudio = cleDe(it.ancien)) else it }
        return if (ignores == e.ignores && remplacements == e.remplacements) e else e.copy(ignores = ignores, remplacements = remplacements)
    }

    fun suivre(e: EtatDurees, avant: String, apres: String): EtatDurees {
        // Returns e itself when no entry carries the old key.
        if (e.ignores.none { it.cleAudio == avant } && e.remplacements.none { it.cleAudio == avant }) return e
        return e.copy(
            ignores = e.ignores.map { if (it.cleAudio == avant) it.copy(cleAudio = apres) else it },
            remplacements = e.remplacements.map { if (it.cleAudio == avant) it.copy(cleAudio = apres) else it }
        )
    }

    /**
     * Returns the ids of present items to treat as ignored; a key match marks every present item
     * sharing that key.
     */
    fun ignores(ignores: List<DureeIgnoree>, presents: Collection<Present>): Set<Long> {
        val parCle = presents.mapNotNull { p -> p.cle?.let { it to p } }.groupBy({ it.first }, { it.second })
        val parId = presents.associateBy { it.id }
        return HashSet<Long>().apply {
            ignores.forEach { ancien ->
                val candidats = ancien.cleAudio?.let { parCle[it] }
                if (candidats == null) {
                    val meme = parId[ancien.id]
                    // Without a key match, the same id counts only if size and modification time
                    // are unchanged and at least one side has no key, so two differing keys never
                    // match this way.
                    if (meme != null && meme.taille == ancien.taille && meme.modifie == ancien.modifie && (ancien.cleAudio == null || meme.cle == null)) add(ancien.id)
                } else candidats.forEach { add(it.id) }
            }
        }
    }

    fun remplacements(liste: List<RemplacementDuree>, presents: Collection<Present>): List<RemplacementDuree> {
        val parCle = presents.mapNotNull { p -> p.cle?.let { it to p } }.groupBy({ it.first }, { it.second })
        val existants = presents.mapTo(mutableSetOf()) { it.id }
        return liste.map { ancien ->
            val nouveau = ancien.cleAudio?.let { parCle[it] }.orEmpty()
            // The entry is re-pointed to the first item with its key when its old id is gone or
            // does not carry that key: ancien 5 absent and key k held by id 9 gives ancien 9.
            // Entries whose key matches nothing stay as they are.
            if (nouveau.isNotEmpty() && (existants.contains(ancien.ancien).not() || nouveau.none { it.id == ancien.ancien })) ancien.copy(ancien = nouveau.first().id) else ancien
        }
    }

    /**
     * An entry survives if its id is still present or its key matches a present item.
     */
    fun elaguer(e: EtatDurees, presents: Collection<Present>): EtatDurees {
        val ids = presents.mapTo(mutableSetOf()) { it.id }
        val cles = presents.mapNotNullTo(mutableSetOf()) { it.cle }
        return e.copy(
            ignores = e.ignores.filter { ids.contains(it.id) || it.cleAudio?.let(cles::contains) == true },
            remplacements = e.remplacements.filter { ids.contains(it.ancien) || it.cleAudio?.let(cles::contains) == true }
        )
    }
}
