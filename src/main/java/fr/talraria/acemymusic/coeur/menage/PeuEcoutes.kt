package fr.talraria.acemymusic.coeur.menage

/**
 * PEU ÉCOUTÉ : fichiers jamais écoutés (0 lecture), vus depuis au moins [DELAI_S] secondes.
 * Signalement uniquement : aucune correction n'est proposée.
 */
class PeuEcoutes(private val maintenantS: Long) : Detecteur {
    /**
     * 30 × 24 × 3600 = 2,592,000 seconds.
     */
    companion object { const val DELAI_S = 30L * 24 * 3600 }  // 30 jours

    override fun detecter(fiches: List<FicheMenage>) =
        fiches.filter {
            // A zero `vu` is excluded; both times are in seconds.
            it.fiche.lectures == 0 && it.vu > 0 && maintenantS - it.vu >= DELAI_S
        }.map {
            Constat(
                type = TypeMenage.PEU_ECOUTES,
                titre = it.fiche.identite.second.ifBlank { it.fiche.nom },
                detail = it.chemin,
                ids = listOf(it.id),
                coche = false,
            )
        }
}
