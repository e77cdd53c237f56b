package fr.talraria.acemymusic.coeur

/**
 * Mémoire de rotation équitable : dernier passage de chaque titre + file des
 * passages les plus récents.
 */
class MemoireRotation {
    /** Compteur de passages strictement croissant (pas un horodatage). */
    var n: Int = 0
        private set

    /** clé titre → (n du dernier passage, horodatage du dernier passage). */
    val dernier = HashMap<String, Pair<Int, Double>>()

    /** clé titre → nombre de passages notés comme écoutés. */
    val passes = HashMap<String, Int>()

    /** Passages récents (le plus ancien en tête), capés à 200. */
    val recents = ArrayDeque<Recent>()

    data class Recent(val titre: String, val artiste: String, val album: String, val t: Double)

    /** Enregistre un passage (les clés sont celles de RotationEquitable). */
    fun noter(ct: String, ca: String, cal: String, t: Double, passe: Boolean = false) {
        // The stored rank is n before the increment, so the first passage gets 0. A repeat title
        // overwrites its entry, so only its latest rank and time remain.
        dernier[ct] = n to t
        n++
        recents.addLast(Recent(ct, ca, cal, t))
        // Past 200 entries the oldest are dropped, one per call.
        while (recents.size > 200) recents.removeFirst()
        if (passe) passes[ct] = (passes[ct] ?: 0) + 1
    }

    /** Compte un passage sans toucher à la file des récents. */
    fun noterPasse(ct: String) {
        passes[ct] = (passes[ct] ?: 0) + 1
    }

    /** Déplace la dernière occurrence du titre en fin de file (la plus récente). */
    fun lance(ct: String) {
        val i = recents.indexOfLast { it.titre == ct }
        // Only the last occurrence moves to the tail. If the title is absent, the queue is left
        // unchanged.
        if (i >= 0) recents.addLast(recents.removeAt(i))
    }

    companion object {
        /** Reconstitue la mémoire depuis l'historique. */
        fun depuisHistorique(
            entrees: List<EcouteRotation>,
            maintenant: Double,
        ): MemoireRotation {
            val m = MemoireRotation()
            // Sorting by start time makes rank n follow listening order. Empty titles are skipped
            // without consuming a rank.
            entrees.sortedBy { it.debut }.forEach { e ->
                if (e.titre.isEmpty()) return@forEach
                // A passage counts as listened only if it started within 90 days before
                // maintenant.
                m.noter(
                    RotationEquitable.cleTitre(e.artiste, e.titre),
                    RotationEquitable.cleArtiste(e.artiste),
                    RotationEquitable.cleAlbum(e.album),
                    e.debut.toDouble(),
                    // 7776000 s = 90 jours
                    e.passe && e.debut >= maintenant - 7776000L,
                )
            }
            return m
        }
    }
}
