package fr.talraria.acemymusic.coeur

/**
 * La liste des titres aimés, désignée par l'id « maradio-aimes », éventuellement suivi
 * de « @ » et d'un fichier.
 */
object MesTitresAimes {
    /** Id nu de la liste. */
    const val ID = "maradio-aimes"
    const val NOM = "Mes titres aimés"

    private const val SEP = "@"

    /** Id de la liste « aimés » portant un fichier. */
    fun idDepuis(fichier: Long): String = "$ID$SEP$fichier"

    /** Cet id désigne la liste « mes titres aimés » (son identité, pas ce qu'elle contient). */
    fun estAimes(id: String?): Boolean {
        // A null id is never this list. Comparison happens on the normalised form.
        val n = id?.let { MaRadio.normaliser(it) } ?: return false
        return n == ID || n.startsWith("$ID$SEP")
    }

    /**
     * Fichier porté par [id], ou null si l'id ne le porte pas.
     */
    fun premier(id: String?): Long? {
        val n = id?.let { MaRadio.normaliser(it) } ?: return null
        // For example, "maradio-aimes@42" gives 42. A bare ID, a non-numeric suffix or
        // "maradio-aimes@1@2" gives null.
        return n.takeIf { it.startsWith("$ID$SEP") }?.substringAfter(SEP)?.toLongOrNull()
    }

    /** Nom d'une écoute de « mes titres aimés » — « Ma musique » quand l'id porte un
     *  fichier, sinon [NOM]. */
    fun nom(id: String?): String = if (premier(id) != null) "Ma musique" else NOM
}
