package fr.talraria.acemymusic.coeur

/**
 * Ce qu'on fait juste après avoir écrit les tags d'un fichier : le texte de
 * la confirmation et le choix du fichier suivant dans la série en cours.
 */
object ApresEcriture {

    /** Durée (ms) d'affichage de la barre de confirmation. */
    const val DUREE_BARRE_MS = 8_000L

    /** Bouton qui rétablit les tags d'avant l'écriture. */
    const val ANNULER = "↶ Annuler"

    /** Bouton qui enchaîne avec le fichier suivant. */
    const val FICHIER_SUIVANT = "Fichier suivant ›"

    /**
     * La ligne de confirmation affichée juste après l'écriture : les faits
     * accomplis, séparés par ` · `, la première lettre en majuscule.
     * `rangeDans` ou `corbeille` à `null` = pas rangé, rien mis à la corbeille.
     * Ex. : « Tags écrits · renommé · rangé dans « Music/acemymusic/Air » · « Schmetterling » (moins bon) mis à la corbeille ».
     * `vides` liste les dossiers laissés vides, résumés par `DossiersVides.message`.
     * Sans aucun fait : « Rien n'a changé ».
     */
    fun barre(tags: Boolean, renomme: Boolean, rangeDans: String?, corbeille: String? = null, pochette: Boolean = false, vides: List<String> = emptyList()): String {
        // Each fact is null when it did not happen and is dropped. The list order is the order
        // shown. The cover is named only when tags were not written, so it is not reported twice.
        val faits = listOfNotNull(
            "Tags écrits".takeIf { tags },
            "pochette intégrée".takeIf { pochette && !tags },
            "renommé".takeIf { renomme },
            rangeDans?.let { "rangé dans « ${RangementCorrection.court(it, "Music/acemymusic")} »" },
            corbeille?.let { "« $it » (moins bon) mis à la corbeille" },
            DossiersVides.message(vides),
        )
        // Only the first character of the whole line is capitalised, e.g. "renommé · rangé dans …"
        // becomes "Renommé · rangé dans …".
        return if (faits.isEmpty()) "Rien n'a changé"
        else faits.joinToString(" · ").replaceFirstChar { it.uppercase() }
    }

    /**
     * L'id du fichier vers lequel enchaîner avec « Fichier suivant › » :
     * celui qui suit `courant` dans `serie`, ou `null` en fin de série.
     */
    fun suivant(serie: List<Long>, courant: Long): Long? {
        val rang = serie.indexOf(courant)
        // With serie [5, 8, 9]: courant 8 gives 9, courant 9 gives null, and courant 3 gives 5.
        return if (rang < 0) {
            // `courant` absent de la série : le premier fichier qui n'est pas lui.
            serie.firstOrNull { it != courant }
        } else {
            // getOrNull returns null past the last id, which ends the series instead of wrapping
            // around.
            serie.getOrNull(rang + 1)
        }
    }

    /**
     * Traduit l'issue d'une écriture en décision d'UI : fermer le panneau
     * en affichant `barre` (avec le fichier suivant de `serie`, s'il y en a
     * un) quand tout a marché, ou rester avec le `message` d'erreur.
     */
    fun issue(complet: Boolean, message: String, barre: String, serie: List<Long>, courant: Long): Issue =
        if (complet) Issue.Fermer(barre, suivant(serie, courant)) else Issue.Rester(message)

    /**
     * The interface is sealed, so a when over Issue must handle both Fermer and Rester.
     */
    sealed interface Issue {
        /** L'écriture a tout fait : fermer le panneau en affichant `barre`. */
        data class Fermer(val barre: String, val suivant: Long?) : Issue
        /** L'écriture a buté quelque part : rester et afficher `message`. */
        data class Rester(val message: String) : Issue
    }
}
