/*
 * Stores each station's integrated loudness in LUFS with the time of its last measurement, keeping
 * at most 500 stations. `lire` parses tab-separated lines into the constructor, which drops
 * out-of-range values, and `ecrire` writes the same three columns back.
 */
package fr.talraria.acemymusic.coeur

import kotlin.math.abs
import kotlin.math.roundToLong

class MemoireSonie(entrees: Map<String, Pair<Double, Long>> = emptyMap()) {
    // station -> (sonie intégrée en LUFS, horodatage de la dernière mesure).
    // Les valeurs hors de [-70, 0] LUFS sont ignorées au chargement.
    private val d = LinkedHashMap<String, Pair<Double, Long>>().apply {
        entrees.forEach { (station, valeur) ->
            if (station.isNotBlank() && !valeur.first.isNaN() && valeur.first in -70.0..0.0)
                put(station, valeur)
        }
    }

    fun sonie(station: String?): Double? = station?.let { d[it]?.first }

    fun noter(station: String?, lufs: Double?, le: Long): Boolean {
        if (station.isNullOrBlank() || lufs == null || lufs.isNaN()) return false
        val precedente = d[station]?.first
        // Rounds to hundredths, so -14.237 is stored as -14.24.
        d[station] = ((lufs * 100.0).roundToLong() / 100.0) to le
        // Above 500 entries, drops those with the smallest timestamps; this can include the entry
        // just written if `le` is older.
        if (d.size > 500) d.entries.sortedBy { it.value.second }
            .take(d.size - 500).map { it.key }.forEach(d::remove)
        // Compares the previous value with the unrounded input, so the result is true for a new
        // station or a change of at least 0.1.
        return precedente == null || abs(precedente - lufs) >= 0.1
    }

    val taille: Int get() = d.size

    fun ecrire(): String = d.entries.joinToString("\n") {
        "${it.key}\t${it.value.first}\t${it.value.second}"
    }

    companion object {
        fun lire(texte: String?) = MemoireSonie((texte ?: "").lineSequence().mapNotNull { l ->
            val c = l.split('\t')
            // Lines without exactly three fields are skipped, and a repeated station keeps its
            // last line.
            if (c.size != 3) null else {
                val valeur = c[1].toDoubleOrNull()
                val epoch = c[2].toLongOrNull()
                if (valeur == null || epoch == null) null else c[0] to (valeur to epoch)
            }
        }.toMap())
    }
}
