package fr.talraria.acemymusic.coeur.humeur

import java.time.LocalDate

/** Sorties récentes : année de sortie, avec tolérance d'un an. */
object SortiesRecentes {

    /**
     * Seconds per day; being Long, jours * JOUR_S cannot overflow Int. floorDiv maps -1 s to
     * 1969-12-31, not 1970-01-01.
     */
    private const val JOUR_S: Long = 86_400

    /** Année de [maintenantS] (secondes depuis l'époque, en UTC). */
    fun anneeDe(maintenantS: Long): Int = LocalDate.ofEpochDay(Math.floorDiv(maintenantS, JOUR_S)).year

    /** Vrai quand l'année est connue et au moins égale à l'année précédant [anneeCourante]. */
    fun sortieRecente(annee: Int?, anneeCourante: Int): Boolean = annee != null && annee >= anneeCourante - 1

    /**
     * Sans sorties récentes, seul l'ajout récent compte (s'il est demandé) ; avec, une sortie récente
     * ou un ajout récent suffit.
     */
    fun accepte(c: CriteresHumeur, f: FicheHumeur, maintenantS: Long, anneeCourante: Int): Boolean {
        val jour = c.ajoutesDepuisJours
        if (!c.sortiesRecentes) {
            // With no day limit, every title is accepted here.
            return jour == null || ajoutRecent(f.ajouteLe, jour, maintenantS)
        }
        // If the current year is 2024, years 2023 onward pass. A null year relies on the added
        // date.
        return sortieRecente(f.annee, anneeCourante) || (jour != null && ajoutRecent(f.ajouteLe, jour, maintenantS))
    }

    /** Vrai si [ajouteLe] est connu (> 0) et tombe dans les [jours] derniers jours. */
    fun ajoutRecent(ajouteLe: Long, jours: Int, maintenantS: Long): Boolean =
        ajouteLe > 0 && ajouteLe >= maintenantS - jours * JOUR_S

}
