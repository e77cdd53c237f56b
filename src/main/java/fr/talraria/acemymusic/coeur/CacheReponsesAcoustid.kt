package fr.talraria.acemymusic.coeur

/**
 * Cache des réponses AcoustID déjà obtenues. Une entrée de plus de 30 jours
 * est refaite ; au-delà de la capacité, l'entrée la moins récemment utilisée
 * est évincée.
 */
interface CacheReponsesAcoustid {
    fun lire(cle: String, maintenantMs: Long): String?
    fun ecrire(cle: String, corps: String, maintenantMs: Long)

    class Memoire(private val max: Int = 500) : CacheReponsesAcoustid {
        // In access order, each read moves the entry to the end, so the first key is the least
        // recently used.
        private val entriesByKey = LinkedHashMap<String, Pair<Long, String>>(16, 0.75f, true)

        @Synchronized
        override fun lire(cle: String, maintenantMs: Long): String? {
            val (date, corps) = entriesByKey[cle] ?: return null
            // Plus de 30 jours, ou une entrée datée dans le futur : elle est écartée.
            if (maintenantMs - date > 2_592_000_000L || maintenantMs < date) {
                entriesByKey.remove(cle); return null
            }
            return corps
        }

        @Synchronized
        override fun ecrire(cle: String, corps: String, maintenantMs: Long) {
            entriesByKey[cle] = maintenantMs to corps
            while (entriesByKey.size > max) entriesByKey.remove(entriesByKey.keys.first())
        }

        // The copy is taken under the lock, so later reads and writes do not affect it.
        @Synchronized
        fun exporter(): Map<String, Pair<Long, String>> = LinkedHashMap(entriesByKey)

        @Synchronized
        fun importer(d: Map<String, Pair<Long, String>>) {
            // Imported entries are not trimmed here, and the size drops back to max at the next
            // ecrire.
            entriesByKey.putAll(d)
        }
    }
}
