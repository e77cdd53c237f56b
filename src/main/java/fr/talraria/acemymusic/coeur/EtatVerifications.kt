package fr.talraria.acemymusic.coeur

/**
 * With three entries in ordre and position 3, courante is null and termine is true; guided mode
 * with an empty ordre never counts as finished, and ok keeps only OK results.
 */
data class EtatVerifications(
    val version: String,
    val resultats: Map<String, Resultat> = emptyMap(),
    /** Note libre (commentaire) saisie lors de la vérification d'un morceau. */
    val notes: Map<String, String> = emptyMap(),
    /** Parcours guidé (empreintes à vérifier, dans l'ordre). */
    val ordre: List<String> = emptyList(),
    /** Curseur dans [ordre] : index du prochain morceau à vérifier. */
    val position: Int = 0,
    /** Vrai en mode guidé. */
    val guide: Boolean = false,
    /** Vrai si la fiche guidée est repliée. */
    val replie: Boolean = false,
) {
    /** Empreinte du morceau courant ; null hors mode guidé ou en fin de parcours. */
    val courante: String? get() = if (guide) ordre.getOrNull(position) else null

    /** Parcours guidé mené jusqu'à son terme (curseur au bout). */
    val termine: Boolean get() = guide && ordre.isNotEmpty() && position >= ordre.size

    /** Parcours terminé alors que des empreintes de [ordre] n'ont reçu aucun résultat : reprise possible. */
    val earchiveNonVerifieDisponible: Boolean get() = termine && ordre.any { resultats[it] == null }

    /** Empreintes vérifiées et sans souci. */
    val ok: Set<String> get() = resultats.filterValues { it == Resultat.OK }.keys
}
