package fr.talraria.acemymusic.coeur

/**
 * Bascule anticipée sur une fin sèche.
 */
object FinSeche {

    /** Marge (ms) ajoutée à la fin mesurée : une fin d'élément qui ne la dépasse pas n'appelle
     * aucune bascule. */
    const val MARGE_MS = 300L

    /**
     * Instant de bascule (ms) : la fin [finS] moins [coupeMs]. Null sans fin mesurée, si
     * [finElementMs] ne dépasse pas la fin de plus de [MARGE_MS], ou si le résultat n'est pas
     * positif.
     */
    fun bascule(finS: Double?, coupeMs: Long, finElementMs: Long?): Long? {
        val fin = finS ?: return null
        // Rounded to ms, e.g. 182.4 s gives 182400; finElementMs 182600 then stays within the
        // margin and returns null.
        val e = Math.round(fin * 1000)
        if (finElementMs != null && finElementMs <= e + MARGE_MS) return null
        // With coupeMs 3000 this gives 179400; a cut reaching the start gives null.
        return (e - coupeMs).takeIf { it > 0 }
    }
}
