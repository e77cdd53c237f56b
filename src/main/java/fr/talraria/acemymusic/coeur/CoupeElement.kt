package fr.talraria.acemymusic.coeur

/**
 * Raffine la DÉCOUPE d'une capture autour d'une **parole de l'entourage**.
 *
 *  - ouverture → la coupe se place **après** les paroles d'ouverture, pour ne pas
 *    démarrer sur un mot ;
 *  - fermeture → on coupe **avant** la parole de fermeture, si elle est permise.
 *
 * Combine la découpe issue des silences et celle issue des paroles : le début retenu est
 * le plus tardif des deux, la fin la plus précoce.
 * Aucune parole de l'entourage / portion restante trop courte → découpe **inchangée**.
 */
object CoupeElement {

    /**
     * Limites retenues ; `null` = pas de limite de ce côté.
     * [debutMs]/[finMs] peuvent différer indépendamment.
     */
    data class Coupe(val debutMs: Long? = null, val finMs: Long? = null) {
        val vide get() = debutMs == null && finMs == null
    }

    /**
     * @param debutBlancsMs    début proposé par le retrait des silences initiaux
     * @param finBlancsMs      fin proposée (`null` : fin de capture)
     * @param p                paroles tenues pour **de l'entourage**
     * @param dureeMs          durée totale de la capture (sert le *lissage* des deux bords ;
     *                         `null` = pas de lissage)
     */
    fun combiner(
        debutBlancsMs: Long?,
        finBlancsMs: Long?,
        p: PassagesParles.Resultat?,
        dureeMs: Long?,
    ): Coupe {
        // Null when there is no speech, empty speech, or under 20 s left. Both speech cuts then
        // vanish and the silence bounds pass through unchanged. dureeMs is converted from ms to
        // seconds.
        val entourage = p?.takeIf { !it.vide }?.takeIf {
            // Lissage : couper ne vaut que s'il reste au moins 20 s.
            dureeMs == null || PassagesParles.reste(it, dureeMs / 1000.0) >= 20.0
        }
        // Début : la coupe se place après la parole de l'ouverture.
        val debutElement = entourage?.finOuverture?.let { Math.round(it * 1000) }
        // Fin : la parole de la chute démarre avant la coupe → on coupe AVANT elle, si
        // la fermeture est permise pour cette durée.
        val finElement = entourage
            ?.debutFermeture
            ?.takeIf { dureeMs == null || PassagesParles.fermeturePermise(it, dureeMs / 1000.0) }
            ?.let { Math.round(it * 1000) }
        // Seconds become rounded ms (12.3456 s gives 12346). The later start wins, with a missing
        // silence start counted as 0. The earlier end wins, with a missing silence end counted as
        // no limit.
        return Coupe(
            debutMs = debutElement?.let { kotlin.math.max(it, debutBlancsMs ?: 0L) } ?: debutBlancsMs,
            finMs = finElement?.let { kotlin.math.min(it, finBlancsMs ?: Long.MAX_VALUE) } ?: finBlancsMs,
        )
    }

    /** Début seul, sans lissage. */
    fun debutMs(debutBlancsMs: Long?, p: PassagesParles.Resultat?): Long? =
        combiner(debutBlancsMs, null, p, null).debutMs
}
