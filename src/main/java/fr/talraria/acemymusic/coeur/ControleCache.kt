package fr.talraria.acemymusic.coeur

/**
 * La politique de cache portée par un en-tête `Cache-Control`. Une valeur absente ou mal formée
 * ne coupe rien : chaque directive non reconnue est ignorée et le reste est gardé.
 */
data class ControleCache(
    /** Le délai de fraîcheur, s'il y en a un. */
    val maxAge: Long? = null,
    /** Le délai après la fraîcheur où servir grillé reste permis (0 : pas de fenêtre). */
    val staleWhileRevalidate: Long = 0,
    /** La copie n'est jamais gardée. */
    val noStore: Boolean = false,
    /** Gardée, mais à revérifier auprès du serveur avant chaque usage. */
    val noCache: Boolean = false,
    /** La cible ne changera pas. */
    val immutable: Boolean = false,
    /** Une copie qui ne va pas pour un cache partagé. */
    val prive: Boolean = false,
) {

    /** Le délai de fraîcheur exploitable dans notre politique : aucun quand la copie doit se
     * revérifier, l'année qu'un `immutable` ne peut pas demander seul, sinon l'âge
     * demandé. */
    fun fraicheur(): Long = when {
        // No-cache wins over max-age and immutable, so the copy is never fresh.
        noCache -> 0
        // An explicit max-age overrides immutable; the year applies only when no max-age came.
        immutable && maxAge == null -> IMMUABLE
        else -> maxAge ?: 0
    }

    companion object {
        /** Une année, en secondes : la fraîcheur d'une cible donnée pour immuable. */
        const val IMMUABLE = 31_536_000L

        /**
         * Lit la valeur d'un en-tête `Cache-Control` ; une valeur absente ou vide donne la
         * politique par défaut.
         */
        fun lire(entete: String?): ControleCache {
            if (entete.isNullOrBlank()) return ControleCache()
            var c = ControleCache()
            for (brin in entete.split(',')) {
                // Lowercased so that "Max-Age" or "No-Cache" still match.
                val directive = brin.trim().lowercase()
                val nom = directive.substringBefore('=').trim()
                // Quotes are dropped, and a missing, non-numeric or negative value gives null:
                // `max-age="60"` reads 60, while `max-age=-5` keeps the earlier value.
                val valeur = directive.substringAfter('=', "").trim().trim('"')
                    .toLongOrNull()?.takeIf { it >= 0 }
                // Unknown names change nothing, and a repeated directive overrides the earlier
                // one: "max-age=10, max-age=20" gives 20.
                when (nom) {
                    // Réservé aux caches partagés : ignoré.
                    "s-maxage" -> Unit
                    "max-age" -> if (valeur != null) c = c.copy(maxAge = valeur)
                    "stale-while-revalidate" ->
                        if (valeur != null) c = c.copy(staleWhileRevalidate = valeur)
                    "no-store" -> c = c.copy(noStore = true)
                    "no-cache" -> c = c.copy(noCache = true)
                    "immutable" -> c = c.copy(immutable = true)
                    "private" -> c = c.copy(prive = true)
                }
            }
            return c
        }
    }
}
