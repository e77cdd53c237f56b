package fr.talraria.acemymusic.coeur

/**
 * Le geste porté par chaque ligne selon son état, et son libellé.
 *
 * Pur : l'interface l'exécute, elle ne le décide pas.
 */
object Gestes {
    /** Le geste que déclenche le toucher d'une ligne de catalogue. */
    enum class Toucher {
        /** Titre du téléphone : l'écouter. */
        ECOUTER,
        /** Titre à associer dont la suggestion n'est pas associable : l'écouter. */
        ECOUTER_PROPOSE,
        /** Titre à associer : l'associer à sa suggestion. */
        ASSOCIER,
        /** Titre à obtenir sur le téléphone. */
        OBTENIR,
        /** Fichier au tag douteux : valider ou corriger. */
        CORRIGER,
        /** Fichier sans pochette : lui en donner une. */
        POCHETTE,
        /** Mode sélection : cocher. */
        COCHER,
        /** Rien à faire d'un toucher. */
        RIEN,
    }

    /** L'appui long sélectionne dès que la liste est sélectionnable. */
    fun appuiLongSelectionne(listeSelectionnable: Boolean): Boolean =
        listeSelectionnable

    /**
     * Geste d'un fichier de la bibliothèque. En mode sélection, le toucher
     * coche. Sinon, un fichier sans pochette appelle la pochette, un fichier
     * à identifier appelle la correction, et le reste s'écoute.
     */
    fun toucherFichier(
        selection: Boolean,
        aIdentifier: Boolean = false,
        sansPochette: Boolean = false,
    ): Toucher = when {
        // The order matters. Selection comes first, and a file that has no cover and also needs
        // identifying gets POCHETTE, never CORRIGER.
        selection -> Toucher.COCHER
        sansPochette -> Toucher.POCHETTE
        aIdentifier -> Toucher.CORRIGER
        else -> Toucher.ECOUTER
    }

    /**
     * Le geste d'un seul doigt sur une ligne :
     * - mode sélection : toute ligne se coche ;
     * - titre déjà sur le téléphone : l'écouter ;
     * - titre à associer : l'associer si la suggestion l'est, sinon l'écouter ;
     * - titre à obtenir : l'obtenir ;
     * - tags à valider : les corriger ;
     * - sinon : rien.
     */
    fun toucherTitre(e: EtatTitre, ecoute: Boolean, selection: Boolean): Toucher = when {
        // In selection mode every state, even one that would give RIEN, gives a tick.
        selection -> Toucher.COCHER
        e is EtatTitre.SurTelephone -> Toucher.ECOUTER
        e is EtatTitre.AAssocier ->
            if (EcouteCandidat.associable(e.suggestion.source, ecoute)) Toucher.ASSOCIER
            else Toucher.ECOUTER_PROPOSE
        // This state is compared with "==" rather than "is", so it works as a single value.
        e == EtatTitre.AObtenir -> Toucher.OBTENIR
        e is EtatTitre.TagsAValider -> Toucher.CORRIGER
        else -> Toucher.RIEN
    }

    /** Le libellé porté par la ligne — `null` quand il n'y a rien à dire. */
    fun pastille(t: Toucher): String? = when (t) {
        // Both listening gestures share one label, so the label does not show whether the
        // suggestion can be associated.
        Toucher.ECOUTER, Toucher.ECOUTER_PROPOSE -> "▶ Écouter"
        Toucher.ASSOCIER -> "✓ Associer"
        Toucher.OBTENIR -> "↓ Obtenir"
        // The correction gesture is labelled "Valider", not "Corriger".
        Toucher.CORRIGER -> "✓ Valider"
        Toucher.POCHETTE -> "Pochette…"
        // A null label means the line shows no badge at all.
        Toucher.COCHER, Toucher.RIEN -> null
    }
}
