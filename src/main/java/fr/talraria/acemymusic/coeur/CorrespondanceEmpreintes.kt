package fr.talraria.acemymusic.coeur

import java.util.HashMap

/**
 * Correspondance façon Shazam : on compare les **empreintes** de la requête à celles
 * des extraits indexés, via leur hash et leur décalage.
 *
 * Pour chaque extrait, on compte les hash communs avec la requête, regroupés par
 * **écart temporel** (extrait − requête). Une même portion reste au même écart :
 * son compteur explose à un écart précis ; du bruit, non. On garde le pic dominant
 * + son voisin (une portion peut dériver d'une case), et le vainqueur doit écraser
 * le second (`score ≥ RAPPORT × second`).
 *
 * Les hash **très fréquents** (plus de [HASH_FREQUENT] correspondances) sont
 * écartés. Pure : testable sans micro.
 */
object CorrespondanceEmpreintes {

    /** Score d'un morceau et la dérive de son meilleur écart. */
    data class Score(val score: Int, val delta: Int)

    /** Vainqueur final : morceau, son score, la dérive de l'écart gagnant et l'extrait sonné. */
    data class Choix(val morceau: String, val score: Int, val delta: Int, val extrait: Long)

    /**
     * @param requete les empreintes du micro (décalage = instant mesuré dans l'auditoire)
     * @param lignes  hash → (extrait, décalage dans l'extrait) via l'index
     */
    fun scorer(
        requete: List<Empreinte>,
        lignes: (hash: Int) -> List<Pair<Long, Int>>,
    ): Map<Long, Score> {
        val voteParExtrait = HashMap<Long, HashMap<Int, Int>>() // extrait → (écart → votes)
        /**
         * Cached per hash, empty results included. Distinct prints can share a hash at different
         * offsets, so each hash is looked up only once.
         */
        val frequentes = HashMap<Int, List<Pair<Long, Int>>>() // mémo des lignes (dont les vides)
        // Dédoublonne les empreintes identiques de la requête : que ces doublons ne
        // pèsent qu'une fois.
        for (e in requete.distinct()) {
            val rangees = frequentes.getOrPut(e.hash) { lignes(e.hash) }
            // Skips hashes with no rows or more than HASH_FREQUENT rows. Exactly 500 rows still
            // votes.
            if (rangees.isEmpty() || rangees.size > HASH_FREQUENT) continue
            for ((extrait, decalageExtrait) in rangees) {
                // Extract offset minus query offset: 120 and 20 give 100. A matching portion keeps
                // the same gap, so its votes pile up on one key.
                val ecart = decalageExtrait - e.decalage
                val votes = voteParExtrait.getOrPut(extrait) { HashMap() }
                votes.merge(ecart, 1, Int::plus)
            }
        }
        // Chaque écart cumule ses votes et ceux de l'écart suivant ; on garde le
        // meilleur, à égalité le plus petit écart.
        return voteParExtrait.mapValues { (_, votes) ->
            votes.keys.map { d -> Score(votes.getValue(d) + (votes[d + 1] ?: 0), d) }
                .maxWith(compareBy<Score> { it.score }.thenByDescending { it.delta })
        }
    }

    /**
     * @param morceauDe extrait → titre du morceau ; `null` si l'extrait est à ignorer
     */
    fun choisir(scores: Map<Long, Score>, morceauDe: (Long) -> String?): Choix? {
        val parMorceau = HashMap<String, Pair<Score, Long>>()
        for ((extrait, score) in scores) {
            val m = morceauDe(extrait) ?: continue
            val courant = parMorceau[m]
            // Keeps each title's best extract. On an equal score the extract met first stays, so
            // the map's iteration order decides.
            if (courant == null || score.score > courant.first.score) parMorceau[m] = score to extrait
        }
        // Highest score first. Equal scores are ordered by title, so the winner does not depend on
        // HashMap order.
        val tries = parMorceau.entries.sortedWith(
            compareBy({ -it.value.first.score }, { it.key }),
        )
        val haut = tries.firstOrNull()?.let { it.key to it.value } ?: return null
        // With a single title the second score is 0, so only SEUIL can reject it.
        val second = tries.getOrNull(1)?.value?.first?.score ?: 0
        // La borne basse écarte le bruit de fond résiduel ; le rapport écarte le
        // « presque » égal.
        val assez = haut.second.first.score >= SEUIL && haut.second.first.score >= second * RAPPORT
        // With a second of 30, a score of 60 wins and 59 returns null. The winner also needs at
        // least 25.
        return if (assez) Choix(haut.first, haut.second.first.score, haut.second.first.delta, haut.second.second)
        else null
    }

    // ---- position interne depuis l'écart dominant ----

    /**
     * Position précise dans le morceau reconnu, en décalant la position apprise de
     * l'écart dominant (0,032 par unité d'écart, arrondi).
     *
     * @param positionAppris la position de départ ; `null` → pas de position
     */
    fun position(positionAppris: Int?, delta: Int): Int? {
        val base = positionAppris ?: return null
        // Math.round rounds half up: delta 100 gives 3.2, so 3; delta 16 gives 0.512, so 1; delta
        // -47 gives -1.504, so -2.
        return base + Math.round(delta * 0.032).toInt()
    }

    /** Seuil minimal de score du vainqueur. */
    const val SEUIL = 25

    /** Le vainqueur doit écraser le second d'au moins ce facteur. */
    const val RAPPORT = 2

    /**
     * Hash trop fréquents : au-delà de ce nombre de correspondances, un hash ne
     * dénonce plus un morceau précis et on l'écarte.
     */
    const val HASH_FREQUENT = 500
}
