package fr.talraria.acemymusic.donnees

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import fr.talraria.acemymusic.coeur.Plantages

/**
 * Relève les sorties de processus de l'app (API 30+) pour qu'elles figurent au journal local.
 *
 * On garde la dernière date déjà vue, et on n'inscrit que les sorties plus récentes. Même journal
 * local que [JournalPlantages].
 */
object SortiesProcessus {
    private const val PREFS = "sorties-processus"
    private const val TRACE_MAX = 6000
    private const val VUE = "derniere-vue"

    /** Inscrit au journal local la plus récente des nouvelles sorties pertinentes depuis le dernier passage. */
    fun relever(c: Context) {
        // getHistoricalProcessExitReasons exists only from API 30, so earlier versions record
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Any failure here is swallowed, so relever never throws.
        runCatching {
            val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // This is 0 on the first run, so every reported exit counts as new.
            val derniere = prefs.getLong(VUE, 0L)
            val nouvelles =
                c
                    .getSystemService(ActivityManager::class.java)!!
                    .getHistoricalProcessExitReasons(c.packageName, 0, 8)
                    .filter { it.timestamp > derniere }
            if (nouvelles.isEmpty()) return
            // Mémorise la date la plus récente du lot.
            prefs.edit().putLong(VUE, nouvelles.maxOf { it.timestamp }).apply()
            val retenue =
                nouvelles
                    .filter { Plantages.aGarder(it.reason) }
                    .maxByOrNull { it.timestamp }
                    ?: return
            // An unreadable trace gives null, and the exit is still logged without it.
            val trace = runCatching { retenue.traceInputStream?.bufferedReader()?.use { it.readText() } }.getOrNull()
            JournalPlantages.noterSortie(
                c,
                Plantages.sortie(
                    retenue.timestamp,
                    "2026.11.28.6",
                    JournalPlantages.appareil(),
                    retenue.reason,
                    retenue.description,
                    retenue.importance,
                    trace?.let { Plantages.borner(it, TRACE_MAX) },
                ),
            )
        }
    }
}
