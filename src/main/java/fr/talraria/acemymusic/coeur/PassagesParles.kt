package fr.talraria.acemymusic.coeur

import kotlin.math.max
import kotlin.math.min

/**
 * Détection des passages parlés d'un morceau : l'annonce en début (ouverture) et les infos en
 * fin (fermeture). Au moindre doute, aucun passage n'est détecté et le morceau reste tel quel.
 */
object PassagesParles {

    /** Version des critères de détection. */
    const val VERSION = 1

    /** Identifiant de l'algorithme. */
    const val ALGO = "ace-parole-1"

    data class Resultat(
        /** Fin de l'annonce d'ouverture depuis le début du fichier, en secondes. Null = pas
         *  d'annonce détectée. */
        val finOuverture: Double? = null,
        /** Début des infos de fin depuis le début du morceau, en secondes. Null = pas d'infos
         *  détectées. */
        val debutFermeture: Double? = null,
    ) {
        val vide: Boolean get() = finOuverture == null && debutFermeture == null
    }

    // ===== Seuils =====

    /** Durée minimale du morceau pour chercher des passages parlés. */
    const val DUREE_MORCEAU_MIN_S = 45.0

    /** Silence en tête toléré avant le début de l'annonce. */
    const val SILENCE_OUVERTURE_MAX_S = 2.5

    /** Une annonce sous ~4 s n'est pas une annonce. */
    const val DUREE_MIN_S = 4.0

    /** Au-delà, ce n'est plus une annonce. */
    const val DUREE_MAX_S = 28.0

    /** Durée minimale du morceau restant une fois l'annonce et les infos ôtées. */
    const val RESTE_MIN_S = 20.0

    /** Modulation moyenne minimale du passage parlé. */
    const val MODULATION_MOYENNE_MIN = 0.3

    /** Pulsation moyenne maximale du passage parlé : au-dessus, c'est de la musique. */
    const val PULSATION_MOYENNE_MAX = 0.45

    /** Durée de musique exigée après la bascule. */
    const val MUSIQUE_MIN_S = 4.0

    /** Demi-largeur de la recherche du recalage de la bascule. */
    private const val RECALAGE_S = 0.8

    // ===== Analyse =====

    /** Cherche l'annonce dans [debut] et les infos dans [fin], cette dernière analysée à
     *  l'envers. [departFinS] : position dans le morceau où commence l'extrait [fin]. */
    fun detecter(debut: ShortArray, fin: ShortArray, departFinS: Double, dureeS: Double): Resultat {
        // A too-short track, or an end excerpt with no positive start, yields an empty result even
        // if an opening announcement could be found.
        if (dureeS < DUREE_MORCEAU_MIN_S || departFinS <= 0) return Resultat()
        val finOuv = ouverture(debut)
        // Converts the sample count to seconds at 11025 samples per second.
        val dureeFin = fin.size.toDouble() / 11025
        // Reversing the end excerpt lets the opening detector find closing info; its result counts
        // back from the excerpt's end. For example, departFinS 170, a 30 s excerpt and 12 gives
        // 188.
        val debutFer = ouverture(fin.reversedArray())?.let { departFinS + dureeFin - it }
        val brut = Resultat(finOuverture = finOuv, debutFermeture = debutFer)
        // Both detections are dropped together when less than 20 s would remain. For example, 60 s
        // with an opening ending at 20 and info from 35 leaves 15.
        if (reste(brut, dureeS) < RESTE_MIN_S) return Resultat()
        return brut
    }

    /** Ce qu'il reste du morceau une fois l'annonce et les infos ôtées, en secondes. */
    fun reste(r: Resultat, dureeS: Double): Double =
        (r.debutFermeture ?: dureeS) - (r.finOuverture ?: 0.0)

    /** Fin de l'annonce ouvrante depuis le début du signal, en secondes — null si rien qui y
     *  ressemble. */
    internal fun ouverture(pcm: ShortArray): Double? {
        val trames = TramesParole.calculer(pcm)
        val fen = MesuresParole.fenetres(trames)
        if (fen.isEmpty()) return null
        val i0 = fen.indexOfFirst { !ClasseParole.silence(it) }   // première fenêtre non silencieuse
        // indexOfFirst returns -1 when every window is silent, which the indices check rejects.
        if (i0 !in fen.indices || fen[i0].debutS > SILENCE_OUVERTURE_MAX_S) return null
        if (!ClasseParole.ouvre(fen[i0])) return null
        var i1 = i0 + 1
        // The passage grows while windows are kept; reaching the last window means no music
        // follows.
        while (i1 < fen.size && ClasseParole.garde(fen[i1])) i1++
        if (i1 >= fen.size) return null               // pas de musique après le passage
        val passage = fen.subList(i0, i1)
        if (!net(passage)) return null
        val sens = 108 * trames.pasS
        val brut = fen[i1].debutS + sens * 0.65       // estimation de la bascule, recalée ensuite
        val fin = recaler(trames, brut)
        // The minimum length counts from the first non-silent window, the maximum from the start
        // of the signal.
        if (fin - fen[i0].debutS < DUREE_MIN_S || fin > DUREE_MAX_S) return null
        if (!musiqueApres(fen, i1, trames.pasS)) return null
        return fin
    }

    /** Le passage ouvrant est-il une voix nette ? Points moyens, modulation moyenne et
     *  pulsation moyenne doivent tous passer leur seuil. */
    private fun net(passage: List<MesuresParole>): Boolean {
        fun moy(sel: (MesuresParole) -> Double) = passage.map(sel).average()
        if (passage.map { ClasseParole.points(it) }.average() < 6.0) return false
        if (moy { it.modulation } < MODULATION_MOYENNE_MIN) return false
        if (moy { it.pulsation } > PULSATION_MOYENNE_MAX) return false
        return true
    }

    /** Au moins les trois quarts des fenêtres des [MUSIQUE_MIN_S] secondes qui suivent la
     *  bascule sont-elles de la musique ? */
    private fun musiqueApres(f: List<MesuresParole>, k: Int, pas: Double): Boolean {
        val apres = f.drop(k).take((MUSIQUE_MIN_S / (21 * pas)).toInt())
        // Too few windows left after the switch rejects the passage. Integer rounding means 7
        // windows need 5 music ones.
        if (apres.size < (MUSIQUE_MIN_S / (21 * pas)).toInt()) return false
        return apres.count { ClasseParole.genre(it) == ClasseParole.Genre.AUTRE } >= apres.size * 3 / 4
    }

    /** Recale [estimeeS] sur le creux le plus marqué de [TramesParole.large] alentour ; garde
     *  l'estimation si aucun creux assez net n'est trouvé. */
    private fun recaler(t: TramesParole, estimeeS: Double): Double {
        val idx = Math.round(estimeeS / t.pasS).toInt()
        val halfW = Math.round(RECALAGE_S / t.pasS).toInt()
        // The bounds 3 and taille - 4 keep every c ± 3 inside large. If lo > hi, the loop never
        // runs and the estimate is kept.
        val lo = max(3, idx - halfW)
        val hi = min(t.taille - 4, idx + halfW)
        var bestTrame = -1
        var bestCreasting = Double.MAX_VALUE
        for (c in lo..hi) {
            val m = (c - 3..c + 3).map { t.large[it] }.average()
            if (m < bestCreasting) {
                bestCreasting = m
                bestTrame = c
            }
        }
        if (bestTrame < 0) return estimeeS
        // assez net : moins de 35 % de la moyenne locale
        val region = (max(0, idx - halfW * 2)..min(t.taille - 1, idx + halfW * 2))
            .map { t.large[it] }.average()
        // The dip must be under 35 % of the mean over twice the search width.
        return if (bestCreasting < region * 0.35) bestTrame * t.pasS else estimeeS
    }

    // ===== Application =====

    /** Applique un passage parlé à l'analyse d'un morceau : l'annonce repousse le début, les
     *  infos fixent la fin si elles tombent avant la fin déjà trouvée. */
    fun ajuster(
        son: AnalyseSon.Resultat,
        p: Resultat?,
        dureeS: Double?,
    ): AnalyseSon.Resultat {
        if (p == null || p.vide) return son
        // The remaining-length rule is checked again against the duration given here.
        if (dureeS != null && reste(p, dureeS) < RESTE_MIN_S) return son

        var r = son

        // Début : l'annonce est sautée si elle finit après le début actuel.
        p.finOuverture?.let { fo ->
            if (fo > (r.debut ?: 0.0)) r = r.copy(debut = fo)
        }

        // Fin : seulement si les infos sont plausibles et tombent avant la fin déjà trouvée.
        val debutFermeture = p.debutFermeture?.takeIf { dureeS == null || fermeturePermise(it, dureeS) }
        if (debutFermeture != null && (son.fin == null || debutFermeture < son.fin!!)) {
            r = r.copy(fin = debutFermeture, queue = debutFermeture, finType = "N")
        }
        return r
    }

    /** Les infos finales doivent commencer avant les trois quarts du morceau. */
    fun fermeturePermise(debutFermetureS: Double, dureeS: Double): Boolean =
        debutFermetureS < dureeS * 0.75
}
