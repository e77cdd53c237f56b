package fr.talraria.acemymusic.coeur

/**
 * La copie gardée d'une musique : son âge, sa politique et l'étiquette.
 *
 * Le serveur n'est interrogé que si son crédit `Cache-Control` est épuisé (cf. [etat]).
 */
data class CopieCache(
    /** L'étiquette de la copie, gardée pour revalider auprès du serveur quand son crédit est épuisé. */
    val etag: String?,
    /** L'instant (epoch ms) de réception : la base de la fraîcheur. */
    val recuMs: Long,
    /** La fraîcheur accordée, en secondes (cf. [ControleCache.fraicheur]). */
    val fraicheS: Long,
    /** La fenêtre grillée accordée après ([ControleCache.staleWhileRevalidate]). */
    val swrS: Long = 0,
) {
    /**
     * L'état de la copie à l'instant : frais (lire tel quel), grillé mais servable (lire en
     * revalidant *en fond*) ou hors d'âge (revalider). Une horloge reculée fait revérifier.
     */
    fun etat(maintenantMs: Long): EtatCopie {
        // Whole seconds, truncated: 1999 ms counts as 1 s.
        val ageS = (maintenantMs - recuMs) / 1_000
        return when {
            // A clock set back before reception forces revalidation instead of trusting a negative
            // age.
            maintenantMs < recuMs -> EtatCopie.A_REVALIDER
            // With fraicheS 60 and swrS 30, age 59 is fresh, 60 to 89 is revalidated in the
            // background, and 90 or more is revalidated first.
            ageS < fraicheS -> EtatCopie.FRAICHE
            // With swrS 0 there is no background window.
            ageS < fraicheS + swrS -> EtatCopie.A_REVALIDER_EN_FOND
            else -> EtatCopie.A_REVALIDER
        }
    }

    /**
     * Le crédit rendu après une confirmation HTTP 304.
     *
     * L'étiquette n'est remplacée que si le serveur en sert une ; sans politique reçue, l'ancienne
     * est gardée.
     */
    fun prolongee(maintenantMs: Long, c: ControleCache?, etagRecu: String?): CopieCache = copy(
        etag = etagRecu ?: etag,
        recuMs = maintenantMs,
        fraicheS = c?.fraicheur() ?: fraicheS,
        swrS = c?.staleWhileRevalidate ?: swrS,
    )
}
