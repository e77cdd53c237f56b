package fr.talraria.acemymusic.coeur.menage

/** Niveau de certitude d'un doublon. */
enum class NiveauDoublon(val code: String, val libelle: String, val badge: String, val compte: Boolean) {
    COPIE_EXACTE("copie_exacte", "copie exacte", "copie", true),
    MEME_ENREGISTREMENT("meme_enregistrement", "même enregistrement", "même enreg.", true),
    /**
     * compte is true only for these first three levels.
     */
    A_CONFIRMER("a_confirmer", "même titre, empreinte à calculer", "à confirmer", true),
    EXTRAIT("extrait", "extrait", "extrait", false),
    AUTRE_VERSION("autre_version", "autre version probable", "autre version", false);

    companion object {
        /** Niveau portant ce code, ou null. */
        fun deCode(c: String) = entries.firstOrNull { it.code == c }

        /** Niveau portant ce libellé, ou null. */
        fun deSorte(s: String) = entries.firstOrNull { it.libelle == s }
    }
}
