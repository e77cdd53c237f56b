package fr.talraria.acemymusic.coeur

/**
 * Comparaison de deux empreintes Chromaprint.
 *
 *  - on teste tous les décalages entiers jusqu'à ± [DECALAGE_MAX] ;
 *  - à chaque décalage, la similarité se déduit de la part de bits différents
 *    sur le recouvrement commun (1 = identique, 0 = sans rapport) ;
 *  - on garde le décalage à la meilleure similarité.
 */
object ComparaisonChromaprint {

    /** Amplitude maximale du décalage testé, en trames. */
    const val DECALAGE_MAX = 80

    /** À partir de ce seuil, deux enregistrements sont considérés comme étant le même. */
    const val SEUIL_MEME = 0.60

    /** À partir de ce seuil (avec [RECOUVREMENT_SUR]), l'attribution est jugée sûre. */
    const val SEUIL_SUR = 0.80

    /** Recouvrement minimal, en trames, pour qu'un décalage soit pris en compte. */
    const val RECOUVREMENT_MIN = 40

    /** Recouvrement minimal, en trames, pour qu'une attribution soit jugée sûre. */
    const val RECOUVREMENT_SUR = 240

    /** Nombre de bits différents entre deux empreintes, sur leur longueur commune. */
    fun bitsDifferents(a: IntArray, b: IntArray): Int {
        val n = minOf(a.size, b.size)
        var bits = 0
        for (i in 0 until n) {
            // Frames past the shorter length are ignored, and no shift is applied.
            bits += java.lang.Integer.bitCount(a[i] xor b[i])
        }
        return bits
    }

    /**
     * La meilleure similarité entre deux empreintes sur l'ensemble des décalages,
     * ou `null` si aucun décalage ne donne un recouvrement suffisant.
     *
     * [longueur] limite la comparaison aux N premières trames de chaque empreinte.
     */
    fun comparer(
        a: IntArray,
        b: IntArray,
        decalageMax: Int = DECALAGE_MAX,
        longueur: Int = Int.MAX_VALUE
    ): Resultat? {
        val la = minOf(a.size, longueur)
        val lb = minOf(b.size, longueur)
        var meilleur: Resultat? = null
        for (decalage in -decalageMax..decalageMax) {
            val lo = maxOf(0, -decalage)
            // Frame a[i] is paired with b[i + decalage], so lo keeps that index at 0 or above and
            // hi keeps it below lb. Example: decalage −5 starts at i = 5.
            val hi = minOf(la, lb - decalage)
            val recouvrement = hi - lo
            // If no shift reaches this overlap, the result stays null.
            if (recouvrement < RECOUVREMENT_MIN) continue

            var bits = 0
            for (i in lo until hi) {
                bits += java.lang.Integer.bitCount(a[i] xor b[i + decalage])
            }
            val similarite =
                (1.0 - 2.0 * bits / (recouvrement.toDouble() * 32.0)).coerceIn(0.0, 1.0)

            val candidat = Resultat(
                similarite = similarite,
                decalage = decalage,
                recouvrement = recouvrement,
                bitsDifferents = bits
            )
            // Among shifts with equal absolute value and equal score, the first one found is kept,
            // which is the negative one because the loop starts at −decalageMax.
            if (
                meilleur == null ||
                candidat.similarite > meilleur.similarite ||
                candidat.similarite == meilleur.similarite &&
                kotlin.math.abs(candidat.decalage) < kotlin.math.abs(meilleur.decalage)
                // À égalité, garder le décalage le plus petit en valeur absolue.
            ) {
                meilleur = candidat
            }
        }
        return meilleur
    }

    /**
     * Indique si [a] et [b] atteignent [seuil] de similarité pour au moins un décalage :
     * équivaut à `comparer(a, b, decalageMax, longueur)?.similarite >= seuil`, mais
     * abandonne un décalage dès que les bits déjà comptés suffisent à l'exclure.
     */
    fun atteint(
        a: IntArray,
        b: IntArray,
        seuil: Double,
        decalageMax: Int = DECALAGE_MAX,
        longueur: Int = Int.MAX_VALUE
    ): Boolean {
        val la = minOf(a.size, longueur)
        val lb = minOf(b.size, longueur)
        for (decalage in -decalageMax..decalageMax) {
            val lo = maxOf(0, -decalage)
            val hi = minOf(la, lb - decalage)
            val recouvrement = hi - lo
            if (recouvrement < RECOUVREMENT_MIN) continue

            val bitsMax = recouvrement.toDouble() * 32.0
            var bits = 0
            var i = lo
            while (i < hi) {
                // Le seuil est vérifié toutes les 32 trames.
                val fin = minOf(hi, i + 32)
                while (i < fin) {
                    bits += java.lang.Integer.bitCount(a[i] xor b[i + decalage])
                    i++
                }
                // Bits only grow while bitsMax stays fixed, so once the score drops below seuil it
                // can never recover and breaking early gives the same answer as a full count.
                if ((1.0 - 2.0 * bits / bitsMax).coerceIn(0.0, 1.0) < seuil) {
                    break
                }
            }
            if ((1.0 - 2.0 * bits / bitsMax).coerceIn(0.0, 1.0) >= seuil) {
                return true
            }
        }
        return false
    }

    /**
     * Comme [atteint], mais ne teste que les décalages à ±1 de ceux de [decalages]
     * (bornés à ±[DECALAGE_MAX]), du plus petit en valeur absolue au plus grand,
     * sur toute la longueur des empreintes.
     */
    fun atteintAux(
        a: IntArray,
        b: IntArray,
        seuil: Double,
        decalages: IntArray
    ): Boolean {
        // Ordering by absolute value, then by value, removes shifts repeated by neighbouring
        // entries and tests −3 before 3.
        val testes = java.util.TreeSet<Int>(
            compareBy<Int> { kotlin.math.abs(it) }.thenBy { it }
        )
        for (decalage in decalages) {
            for (decale in (decalage - 1)..(decalage + 1)) {
                if (decale in -DECALAGE_MAX..DECALAGE_MAX) testes.add(decale)
            }
        }
        for (decalage in testes) {
            val lo = maxOf(0, -decalage)
            val hi = minOf(a.size, b.size - decalage)
            val recouvrement = hi - lo
            if (recouvrement < RECOUVREMENT_MIN) continue

            val bitsMax = recouvrement.toDouble() * 32.0
            // Number of differing bits above which the score falls below seuil. Example: seuil 0.8
            // over 3200 bits gives 320.
            val seuilBits = (1.0 - seuil) * bitsMax / 2.0
            var bits = 0
            var i = lo
            while (i < hi) {
                bits += java.lang.Integer.bitCount(a[i] xor b[i + decalage])
                // The integer comparison skips the floating-point check while the count is still
                // under the limit.
                if (bits > seuilBits && (1.0 - 2.0 * bits / bitsMax).coerceIn(0.0, 1.0) < seuil) {
                    break
                }
                i++
            }
            // i < hi means the loop broke early, so the shift is rejected without trusting the
            // partial count.
            if (i >= hi && (1.0 - 2.0 * bits / bitsMax).coerceIn(0.0, 1.0) >= seuil) {
                return true
            }
        }
        return false
    }

    /** Indique si deux empreintes paraissent être le même enregistrement. */
    fun memeEnregistrement(a: IntArray, b: IntArray): Boolean {
        val r = comparer(a, b) ?: return false
        return r.memeEnregistrement
    }

    /** Indique si l'attribution d'un morceau à un autre paraît sûre en l'état. */
    fun correspondanceSure(a: IntArray, b: IntArray): Boolean {
        val r = comparer(a, b) ?: return false
        return r.sure
    }

    /**
     * Retrouve, parmi des candidats, le morceau le plus proche d'une empreinte cible.
     * Ne rattache que si le meilleur candidat est sûr et devance le second d'au
     * moins [ECART_SUR] de similarité ; sinon `null`.
     */
    fun <K> rattacher(
        cible: IntArray,
        candidats: Map<K, IntArray>
    ): Pair<K, Resultat>? {
        val scores = candidats.mapNotNull { (cle, empreinte) ->
            comparer(cible, empreinte)?.let { cle to it }
        }.sortedByDescending { it.second.similarite }
        val meilleur = scores.firstOrNull() ?: return null
        if (!meilleur.second.sure) return null
        // With a single candidate the gap equals its own similarity, which already passes once it
        // is sure. Candidates with too little overlap are not counted as second.
        val secondScore = scores.getOrNull(1)?.second?.similarite ?: 0.0
        return meilleur.takeIf { meilleur.second.similarite - secondScore >= ECART_SUR }
    }

    /** Écart minimal de similarité entre le meilleur candidat et le second pour rattacher. */
    const val ECART_SUR = 0.1

    /** Résultat d'une comparaison. */
    data class Resultat(
        /** 1,0 = identique ; 0,0 = sans rapport. */
        val similarite: Double,
        /** Décalage (en trames) qui donne le meilleur score. */
        val decalage: Int,
        /** Longueur sur laquelle les empreintes se superposent. */
        val recouvrement: Int,
        /** Nombre de bits différents sur ce recouvrement. */
        val bitsDifferents: Int
    ) {
        /** Part de bits différents (0 = identique). */
        val teb: Double get() = bitsDifferents / (recouvrement.toDouble() * 32.0)

        /** Vrai si les deux enregistrements sont, selon Chromaprint, un même. */
        val memeEnregistrement: Boolean get() = similarite >= SEUIL_MEME

        /** Vrai si la similarité et le recouvrement suffisent pour une attribution sûre. */
        val sure: Boolean get() = similarite >= SEUIL_SUR && recouvrement >= RECOUVREMENT_SUR
    }
}
