package fr.talraria.acemymusic.coeur

/** Quoi faire d'une piste: la servir, la revalider ou la télécharger. */
enum class ActionCache {
    SERVIR,
    REVALIDER,
    TELECHARGER,
}
