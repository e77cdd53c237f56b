package fr.talraria.acemymusic.coeur.duree

import kotlin.math.abs
import kotlin.math.max

/**
 * Les règles de jugement des durées d'un fichier - les faits arrivent déjà
 * mesurés, il ne reste qu'à les comparer selon les mêmes seuils.
 */
object RegleDuree {

    /** Marge minimale tolérée entre deux durées. */
    const val TOLERANCE_MS = 2_000L

    /** Marge effective : max(TOLERANCE_MS, 2 % de la durée). */
    fun tolerance(d: Long): Long = max(TOLERANCE_MS, d / 50)

    /**
     * Diagnostic de la sonde :
     *   - pas de durée réelle → A_VERIFIER ;
     *   - fin coupée → INCOMPLET ;
     *   - l'en-tête dit plus long que le réel au-delà de la tolérance → INCOMPLET ;
     *   - annonce ≠ réelle, ou en-tête ≠ réelle (au-delà de la tolérance)
     *     → ENTETE_FAUSSE ;
     *   - tout concorde → null.
     */
    fun classer(annonceMs: Long, reelleMs: Long?, enteteMs: Long?, finCoupee: Boolean): CasDuree? {
        // A missing or non-positive measured duration gives no basis for the other checks, so the
        // file is only flagged for checking.
        if (reelleMs == null || reelleMs <= 0) return CasDuree.A_VERIFIER
        if (finCoupee) return CasDuree.INCOMPLET
        // A header longer than the measured audio means truncation, not a wrong header. This test
        // runs before the mismatch tests so INCOMPLET wins. For a 300 000 ms header the margin is
        // 6 000 ms.
        if (enteteMs != null && enteteMs - reelleMs > tolerance(enteteMs)) return CasDuree.INCOMPLET
        // The margin is taken from the larger value, so swapping the two durations gives the same
        // verdict.
        if (abs(annonceMs - reelleMs) > tolerance(max(annonceMs, reelleMs))) return CasDuree.ENTETE_FAUSSE
        if (enteteMs != null && abs(enteteMs - reelleMs) > tolerance(enteteMs)) return CasDuree.ENTETE_FAUSSE
        return null
    }

    /** La famille de conteneur d'un format (extension, point initial
     * facultatif) : `mp3`, `mp4` ou `ogg`, null si elle est inconnue. */
    fun familles(format: String): String? = when (format.lowercase().removePrefix(".")) {
        "mp3", "mpga" -> "mp3"
        "aac", "m4a", "m4b", "mp4" -> "mp4"
        "opus", "oga", "ogg" -> "ogg"
        else -> null
    }

    /** Vrai si le format appartient à une famille connue. */
    fun mesurable(format: String): Boolean = familles(format) != null

    /** Pour un format non mesurable : le ratio
     * `taille / (durée × débit)` hors de [0,5 ; 2,5] signale un doute. */
    fun doute(format: String, tailleOctets: Long, dureeMs: Long, debitKbps: Int?): Boolean {
        if (mesurable(format)) return false
        if (dureeMs < 1_000 || tailleOctets <= 0 || debitKbps == null || debitKbps <= 0) return false
        // Bytes × 8 / ms is kbit/s. For example, 1 000 000 bytes over 100 000 ms at 80 kbps gives
        // a ratio of 1.0.
        val ratio = tailleOctets * 8.0 / dureeMs / debitKbps
        return ratio < 0.5 || ratio > 2.5
    }
}
