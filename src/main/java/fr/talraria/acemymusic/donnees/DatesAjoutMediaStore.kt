package fr.talraria.acemymusic.donnees

import android.content.Context
import android.provider.MediaStore

/**
 * Index `_id -> date_added` des pistes audio du MediaStore.
 *
 * Mis en cache pendant [VALIDITE_MS] pour éviter un balayage MediaStore à chaque
 * appel ; un résultat vide n'est pas retenu.
 */
internal object DatesAjoutMediaStore {
    /**
     * 5 × 60 × 1000 = 300 000 ms, which is five minutes.
     */
    private const val VALIDITE_MS = 5 * 60 * 1_000L

    private var cache: Map<Long, Long> = emptyMap()
    private var lastRefreshMs: Long = 0L
    private val verrou = Any()

    /** Dates d'ajout indexées par `_id`. Rafraîchi si le cache a expiré. */
    fun toutes(contexte: Context, maintenantMs: Long = System.currentTimeMillis()): Map<Long, Long> {
        synchronized(verrou) {
            // An empty cache always triggers a new scan, so a failed or empty query is retried on
            // the next call.
            if (cache.isNotEmpty() && maintenantMs - lastRefreshMs < VALIDITE_MS) {
                return cache
            }
            val index = HashMap<Long, Long>()
            // A failed query yields an empty map rather than an exception.
            val resultat = runCatching {
                contexte.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATE_ADDED),
                    null, null, null,
                )
            }.getOrNull()
            resultat?.use { curseur ->
                while (curseur.moveToNext()) {
                    // Rows without a date are skipped. Column 0 is _ID and column 1 is DATE_ADDED,
                    // as in the projection.
                    if (!curseur.isNull(1)) index[curseur.getLong(0)] = curseur.getLong(1)
                }
            }
            cache = index
            lastRefreshMs = maintenantMs
            return index
        }
    }

}
