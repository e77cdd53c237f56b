package fr.talraria.acemymusic.coeur

/**
 * Anti-blocage de la boucle de décodage.
 *
 * `continuer` est appelé à chaque tour de boucle et rend faux dès qu'une garde
 * a sauté : annulation, délai dépassé ou trop de tours sans progrès. La raison
 * de l'arrêt reste lisible dans [raison].
 *
 * Délai et horloge réglables : par défaut 45 s et 500 tours sans avancée ;
 * en test, ils gardent la logique vérifiable sans attendre la vraie durée.
 */
class GardeDecodage(
    private val delaiMs: Long = DELAI_MS,
    private val toursSansProgresMax: Int = TOURS_SANS_PROGRES,
    private val maintenant: () -> Long = { System.currentTimeMillis() },
    private val annule: () -> Boolean = { false },
) {
    // The start is taken when the guard is built, not at the first call, so the delay also counts
    // any time spent before the loop begins.
    private val debut = maintenant()
    private var sansProgres = 0

    /** Pourquoi la boucle s'est arrêtée — `null` tant qu'elle va. */
    var raison: String? = null
        private set

    fun continuer(progres: Boolean): Boolean {
        // One step with progress resets the count. The test below uses a strict ">", so with the
        // default of 500, the 500th idle step still continues and the 501st stops.
        sansProgres = if (progres) 0 else sansProgres + 1
        // Cancellation is checked first and wins over the other two. The reason is worked out
        // again on every call, so it is not fixed once set.
        raison = when {
            annule() -> "annulé"
            (maintenant() - debut) > delaiMs -> "délai dépassé (${delaiMs / 1000} s)"
            sansProgres > toursSansProgresMax -> "décodeur bloqué"
            else -> null
        }
        return raison == null
    }

    companion object {
        const val DELAI_MS = 45_000L
        const val TOURS_SANS_PROGRES = 500
    }
}
