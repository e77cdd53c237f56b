package fr.talraria.acemymusic.coeur

/** Choix mémorisé pour l'ouverture ; un code inconnu donne DEMANDER. */
enum class OuvrirAvec(val code: String, val libelle: String) {
    DEMANDER("demander", "Demander à chaque fois"),
    DERNIERE("derniere", "Dernière application choisie"),
    APPLI("appli", "Toujours la même application"),
    DEFAUT("defaut", "Application par défaut d'Android");
    /**
     * A null or unknown stored code falls back to DEMANDER, so stored codes must not be renamed.
     */
    companion object { fun de(code: String?) = entries.firstOrNull { it.code == code } ?: DEMANDER }
}
