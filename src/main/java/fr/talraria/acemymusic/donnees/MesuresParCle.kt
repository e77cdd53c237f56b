package fr.talraria.acemymusic.donnees

/**
 * Le magasin des mesures par clé, rangé dans [AnalysesSonDepot].
 * [noterLot] est la primitive de fusion : les deux modes (remplacer /
 * compléter) ne sont qu'un drapeau.
 */
class MesuresParCle(private val depot: AnalysesSonDepot) {

    fun ligne(cle: String?): AnalyseSonLocale? = cle?.let { depot.charger()[it] }

    fun noter(cle: String, m: MesuresCle.Mesures, remplacer: Boolean = true): Boolean =
        noterLot(mapOf(cle to m), remplacer) > 0

    /** Renvoie le nombre de clés effectivement modifiées, en une seule écriture. */
    fun noterLot(lot: Map<String, MesuresCle.Mesures>, remplacer: Boolean = true): Int {
        if (lot.isEmpty()) return 0
        val courant = depot.charger()
        // Every entry is merged against one snapshot. Unchanged keys drop out, so the count and
        // the single write cover only real changes.
        val aEcrire = lot.mapNotNull { (cle, m) -> MesuresCle.integrer(courant[cle], cle, m, remplacer) }
        if (aEcrire.isNotEmpty()) depot.ranger(aEcrire)
        return aEcrire.size
    }
}
