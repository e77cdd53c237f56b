package fr.talraria.acemymusic.coeur

/**
 * Les dossiers dont l'accord d'écriture reste à demander: ceux qui ne sont pas
 * encore suivis, chacun une seule fois. Objet pur, testé sans Android.
 */
object AccordsEcriture {

    /**
     * Keeps the order of first occurrence; an empty list gives an empty list.
     */
    fun aDemander(ids: List<Long>): List<Long> =
        ids.filter { !DossiersSuivis.estSuivi(it) }.distinct()
}
