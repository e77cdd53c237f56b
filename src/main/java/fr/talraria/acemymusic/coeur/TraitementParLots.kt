/*
 * Splits a list into chunks, hands each chunk to a suspend callback along with whether it is the
 * last, sums the counts the callback returns, and reports progress once before the first chunk and
 * after each one.
 */
package fr.talraria.acemymusic.coeur

object TraitementParLots {
    const val TAILLE = 50

    data class Progression(val faits: Int, val total: Int) {
        val fraction: Float
            get() = if (total <= 0) 1f else faits.toFloat() / total

        val fini: Boolean
            get() = faits >= total
    }

    /** Traite la liste lot par lot, cumule les résultats et signale l'avancement après chaque lot. */
    suspend fun <T> traiter(
        lignes: List<T>,
        taille: Int = TAILLE,
        progression: (Progression) -> Unit = {},
        traiterLot: suspend (List<T>, Boolean) -> Int,
    ): Int {
        require(taille > 0)
        val lots = lignes.chunked(taille)
        var total = 0
        var faits = 0
        progression(Progression(faits, lignes.size))
        lots.forEachIndexed { index, lot ->
            total += traiterLot(lot, index == lots.lastIndex)
            faits += lot.size
            progression(Progression(faits, lignes.size))
        }
        return total
    }
}
