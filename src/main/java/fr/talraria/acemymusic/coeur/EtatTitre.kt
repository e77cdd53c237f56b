package fr.talraria.acemymusic.coeur

/**
 * État d'un titre.
 */
sealed class EtatTitre {

    /** Libellé de l'action proposée, `null` s'il n'y en a pas. */
    abstract val action: String?
    abstract val libelle: String

    /**
     * Fichier potentiellement correspondant, proposé par une suggestion d'association.
     */
    data class AAssocier(
        val suggestion: SuggestionsAssociation.Suggestion,
        /** nombre d'autres suggestions. 0 si aucune. */
        val autres: Int = 0,
        /** Candidats à l'association. Vide par défaut. */
        val candidats: List<CandidatsAssociation.Candidat> = emptyList(),
        /** vrai si plusieurs versions sont possibles. */
        val plusieursVersions: Boolean = false,
    ) : EtatTitre() {
        override val libelle = "Fichier possible"
        override val action = "✓ Associer"
    }

    /** Fichier local associé à un titre, avec tags encore à valider. */
    data class TagsAValider(
        val fichier: Long,
        val source: SuggestionsAssociation.Source?,
    ) : EtatTitre() {
        override val libelle = "Tags à valider"
        override val action = "✓ Valider"
    }

    /** Fichier local associé, prêt à jouer. */
    data class SurTelephone(
        val fichier: Long,
        val source: SuggestionsAssociation.Source?,
        /** vrai = les tags restent à vérifier. */
        val tagsAVerifier: Boolean = false,
    ) : EtatTitre() {
        override val libelle = "Sur le téléphone"
        override val action = "▶ Écouter"
    }

    /**
     * Pas de fichier local ni de suggestion : le titre est en attente
     * depuis `depuisS` (en secondes) auprès de l'appli `appli`.
     */
    data class EnAttente(val depuisS: Long, val appli: String) : EtatTitre() {
        override val libelle = "En attente"
        /**
         * A null action means no button is offered while waiting.
         */
        override val action = null
    }

    /** Rien trouvé : le titre est à obtenir. */
    data object AObtenir : EtatTitre() {
        override val libelle = "À obtenir"
        override val action = "↓ Obtenir"
    }

    /**
     * Dans l'écran Radio, un fichier aux tags à valider reste directement
     * écoutable, avec une alerte de vérification des tags.
     */
    fun dans(contexte: ContexteTitre): EtatTitre =
        if (contexte == ContexteTitre.RADIO && this is TagsAValider) {
            // The file id and source are carried over, so `fichierPresent` stays the same.
            SurTelephone(fichier, source, tagsAVerifier = true)
        } else {
            this
        }

    /** Identifiant du fichier local s'il existe, `null` sinon. */
    val fichierPresent: Long? get() = when (this) {
        is SurTelephone -> fichier
        is TagsAValider -> fichier
        else -> null
    }

    companion object {
        /**
         * Détermine l'état d'un titre par priorité :
         *   1. fichier local associé → tags à valider si `aIdentifier` le demande,
         *      sinon sur le téléphone
         *   2. suggestion d'association
         *   3. mise en attente
         *   4. défaut : à obtenir
         *
         * Le contexte (Radio vs Profil) est appliqué par l'appelant via [dans].
         */
        fun calculer(
            fichier: Pair<Long, SuggestionsAssociation.Source?>?,
            aIdentifier: (Long) -> Boolean,
            attente: Pair<Long, String>?,
            suggestions: () -> List<SuggestionsAssociation.Suggestion>,
        ): EtatTitre {
            // A local file takes priority over suggestions and waiting. `aIdentifier` is only
            // called here.
            if (fichier != null) {
                val (id, source) = fichier
                return if (aIdentifier(id)) {
                    TagsAValider(id, source)
                } else {
                    SurTelephone(id, source)
                }
            }
            // Suggestions are computed only when no local file is associated, so that lookup is
            // skipped for titles already on the phone.
            val sugs = suggestions()
            if (sugs.isNotEmpty()) {
                // Only the first suggestion is shown, and `autres` counts the rest (3 suggestions
                // give 2). The candidates and the several-versions flag keep their defaults.
                return AAssocier(
                    suggestion = sugs.first(),
                    autres = sugs.size - 1,
                )
            }
            if (attente != null) {
                val (depuisS, appli) = attente
                return EnAttente(depuisS, appli)
            }
            return AObtenir
        }

        /**
         * Heures restantes du compte à rebours de 24 h depuis `depuisS`,
         * arrondies à l'heure la plus proche (jamais négatives).
         */
        fun heuresRestantes(depuisS: Long, maintenantS: Long): Long {
            // 86,400 s is the 24 h window. Once the elapsed time exceeds it, the remainder clamps
            // to 0, so the result is 0 rather than negative.
            val restanteS = (86_400L - (maintenantS - depuisS))
                .coerceAtLeast(0L)
            // Adding 1799 before the integer division rounds to the nearest hour, with an exact
            // half hour rounding down. For example, 5400 s left gives (5400 + 1799) / 3600 = 1,
            // and 5401 s gives 2.
            return (restanteS + 1799) / 3600
        }
    }
}
