package fr.talraria.acemymusic.coeur

// -------------------------------------------------------------------------------------------------
// Pré-remplissage : reprendre automatiquement la meilleure source, avec garde-fous.
// =================================================================================================

object PreRemplissageTags {
    /**
     * Meilleure proposition **fiable**, ou `null` : score ≥ 85 avec identité complète, ou
     * proposition reconnue par le son ; même artiste, sans alerte, durée compatible. Ordre de
     * [SourcesTags.trier].
     */
    fun fiable(
        propositions: List<PropositionTags>,
        dureeFichierS: Double? = null,
        identiteComplete: Boolean = true,
    ): PropositionTags? = SourcesTags.trier(
        propositions.filter { p ->
            // Le score seul ne suffit que si l'identité est complète.
            (p.score >= 85 && identiteComplete || SourcesTags.parLeSon(p)) &&
                !p.autreArtiste && p.alerte == null && !SourcesTags.dureeDifferente(p, dureeFichierS)
        },
        dureeFichierS,
    ).firstOrNull()

    /**
     * État inentamé : aucun champ choisi ni pochette.
     */
    fun intact(c: ChoixTags): Boolean = c.choix.isEmpty() && c.pochetteUrl == null

    /**
     * `null` si l'état est déjà entamé, sans proposition fiable, ou si la reprendre ne change
     * rien ; sinon l'état rempli ([ChoixTags.prendreTout]) et la proposition.
     */
    fun preremplir(
        c: ChoixTags,
        propositions: List<PropositionTags>,
        dureeFichierS: Double? = null,
        identiteComplete: Boolean = true,
    ): Pair<ChoixTags, PropositionTags>? {
        // Choices already made are never overwritten, even partly.
        if (!intact(c)) return null
        // In fiable, && binds tighter than ||: a score of 85 counts only with a complete identity,
        // while recognition by sound counts alone.
        val p = fiable(propositions, dureeFichierS, identiteComplete) ?: return null
        val rempli = c.prendreTout(p, true)
        // No field modified and no cover means taking the proposal changes nothing, so the caller
        // gets null.
        if (ChampTag.entries.none { rempli.modifie(it) } && rempli.pochetteUrl == null) return null
        return rempli to p
    }
}
