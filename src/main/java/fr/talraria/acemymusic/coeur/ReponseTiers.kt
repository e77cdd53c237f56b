package fr.talraria.acemymusic.coeur

/**
 * Réponse d'un tiers. [reseauAbsent] (code 0) distingue « pas de réseau »
 * de « réponse en erreur du tiers ».
 */
data class ReponseTiers(val code: Int, val corps: String = "") {
    /**
     * Code 0 stands for no network because no HTTP status uses 0.
     */
    val reseauAbsent: Boolean get() = code == 0

    companion object {
        val RESEAU_ABSENT = ReponseTiers(0)
        fun ok(corps: String) = ReponseTiers(200, corps)
    }
}
