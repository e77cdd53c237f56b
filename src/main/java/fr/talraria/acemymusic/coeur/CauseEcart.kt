package fr.talraria.acemymusic.coeur

/**
 * Cause d'un écart de lecture.
 *
 * Chaque cause porte son [code] stable, son [libelle] humain et son
 * [volontaire] (vrai si l'écart vient d'une action de l'auditeur).
 */
enum class CauseEcart(
    val code: String,
    val libelle: String,
    /** Cause produite par une action volontaire de l'auditeur. */
    val volontaire: Boolean = false,
) {
    /** Aucune analyse du son. */
    ANALYSE_ABSENTE("analyse-absente", "sans analyse du son"),

    /** Le titre suivant n'était pas prêt. */
    SUIVANT_PAS_PRET("suivant-pas-pret", "suivant pas prêt"),

    /** Une erreur de décodage. */
    ERREUR_DECODAGE("erreur-decodage", "erreur de décodage"),

    /** L'auditeur a sauté le titre à la main. */
    SAUT_MANUEL("saut-manuel", "saut manuel", volontaire = true),

    /** La minuterie a mis fin à la lecture. */
    MINUTERIE("minuterie", "minuterie", volontaire = true),

    /** L'auditeur a mis la lecture en pause. */
    PAUSE("pause", "pause demandée", volontaire = true),

    /** Le titre a été demandé à la main. */
    FILE_MANUELLE("file-manuelle", "titre demandé à la main", volontaire = true),

    /** Lecture arrêtée en arrière-plan. */
    ARRIERE_PLAN("arriere-plan", "lecture arrêtée en arrière-plan"),

    /** Le son a été pris par une autre appli. */
    FOCUS_PERDU("focus-perdu", "son pris par une autre appli"),

    /** Toute autre cause. */
    AUTRE("autre", "autre cause");

    /**
     * The match on code is exact and case-sensitive. A null or unknown code returns null, not
     * AUTRE, and renaming a code makes values carrying the old code unresolvable.
     */
    companion object {
        /** Retrouve une cause depuis son [code] stable (null si inconnue). */
        fun deCode(code: String?): CauseEcart? = entries.find { it.code == code }
    }
}
