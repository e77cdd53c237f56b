package fr.talraria.acemymusic.coeur

/**
 * Logique pure de la recherche automatique.
 */
object RechercheAuto {

    /** Délai entre deux propositions du même morceau (5 jours). */
    const val DELAI_S = 432000L

    /** Identité d'un morceau au moment où il a été proposé. */
    fun cle(id: Long, taille: Long, modifie: Long): String = "$id:$taille:$modifie"

    /** Contenu retenu d'une suggestion, indépendant de l'ordre et donc exploitable en signature. */
    fun signature(r: ResultatTags): String =
        r.propositions.filter { it.source != SourceTags.NETTOYAGE }
            .map { "${it.source.id}:${it.id}" }.distinct().sorted().joinToString("|")

    /** Vrai si une proposition a eu lieu il y a moins de [DELAI_S]. */
    fun enPause(proposeLe: Long?, maintenant: Long): Boolean = proposeLe != null && recente(proposeLe, maintenant)

    /** Une première suggestion, comme une suggestion différente, redemande attention tout de suite. */
    fun nouveautes(signatureProposee: String?, actuelle: String): Boolean =
        signatureProposee == null || signatureProposee != actuelle

    /** Vrai tant qu'une proposition remonte à moins de [DELAI_S]. */
    fun recente(le: Long, maintenant: Long): Boolean {
        val age = maintenant - le
        return age in 0 until DELAI_S
    }
}
