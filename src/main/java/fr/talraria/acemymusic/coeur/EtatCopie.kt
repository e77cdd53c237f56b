package fr.talraria.acemymusic.coeur

/** État d'une copie. Pur domaine, sans Android. */
enum class EtatCopie {
    /** Fraîche. */
    FRAICHE,

    /** Revalidation en fond. */
    A_REVALIDER_EN_FOND,

    /** Revalidation requise. */
    A_REVALIDER;
}
