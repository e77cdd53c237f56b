/*
 * Pairs a RepriseAttente rule with the last stopped track. arret records or forgets that stop, and
 * the next ordre call consumes it. ordre returns the list reordered for resuming, plus a start
 * position in milliseconds.
 */
package fr.talraria.acemymusic.protocole

import fr.talraria.acemymusic.coeur.RepriseAttente

/**
 * Mémorise l'arrêt d'une lecture en attente et réordonne ensuite la liste
 * pour la reprendre au morceau et à la position notés.
 */
class SuiviAttente<T>(
    private val identifiant: (T) -> String,
    private val horlogeS: () -> Double = { System.currentTimeMillis() / 1000.0 },
    private val regle: RepriseAttente = RepriseAttente(),
) {
    // Kept beside the rule so that ordre can still resume on this track when the new list lacks
    // it; each ordre call clears it.
    private var morceau: T? = null

    fun arret(
        attente: Boolean,
        termine: Boolean,
        courant: T?,
        positionMs: Long,
        dureeMs: Long?,
    ) {
        // A stop outside waiting mode, at the end of playback or with no current track forgets any
        // saved resumption.
        if (!attente || termine || courant == null) {
            regle.oublier()
            morceau = null
        } else {
            morceau = courant
            regle.noter(
                identifiant(courant),
                RepriseAttente.positionBornee(positionMs / 1000.0, dureeMs?.let { it / 1000.0 }),
                horlogeS(),
            )
        }
    }

    fun ordre(
        liste: List<T>,
        existe: (T) -> Boolean,
    ): Pair<List<T>, Long> {
        val reprise = regle.reprendre(horlogeS())
        val courant = morceau
        morceau = null
        if (reprise == null) return liste to 0L
        val parCle = liste.associateBy(identifiant).toMutableMap()
        // Prefers the list's own entry with the saved id, then falls back to the stored track if
        // its id matches and existe accepts it; otherwise the list is returned unchanged at 0 ms.
        val courantRetenu =
            parCle[reprise.morceau] ?: courant?.takeIf { identifiant(it) == reprise.morceau && existe(it) }
                ?: return liste to 0L
        parCle[reprise.morceau] = courantRetenu
        val ordre = RepriseAttente.ordonner(liste.map(identifiant), reprise.morceau)
        // Maps the ordered ids back to tracks and turns a position of 90.5 s into 90500 ms.
        return ordre.map { parCle.getValue(it) } to (reprise.positionS * 1000).toLong()
    }
}
