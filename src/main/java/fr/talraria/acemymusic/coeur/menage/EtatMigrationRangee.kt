package fr.talraria.acemymusic.coeur.menage

/** État d'une rangée de l'écran de migration. */
enum class EtatMigrationRangee {
    VUE,
    ECARTEE;

    /**
     * lire matches the exact, case-sensitive enum name. A row with no saved state is not reduced
     * and counts as first.
     */
    companion object {
        /** Relit un état depuis son nom ; null si le texte ne correspond à aucun état. */
        fun lire(texte: String?): EtatMigrationRangee? = entries.find { it.name == texte }

        /** Seule une rangée écartée est réduite. */
        fun reduite(etat: EtatMigrationRangee?): Boolean = etat == ECARTEE

        /** Vrai tant qu'aucun état n'est enregistré pour la rangée. */
        fun premiere(etat: EtatMigrationRangee?): Boolean = etat == null

        /** Visible s'il reste des fichiers à déplacer. */
        fun visible(aDeplacer: Int): Boolean = aDeplacer > 0
    }
}
