package fr.talraria.acemymusic.coeur

/**
 * Pourquoi un morceau a été écarté.
 * [libelle] est la phrase courte affichée.
 */
enum class RaisonExclusion(val libelle: String) {
    /**
     * Each value carries only the short phrase shown to the user.
     */
    LONG("mix ou long enregistrement"), NON_RECONNU("non reconnu"), TROP_LONG("trop long"),
    TROP_COURT("trop court"), DOUBLON("doublon"), SUSPECT("fichier suspect"),
    VERSION("live ou remix")
}
