package fr.talraria.acemymusic.coeur

/** Construction des listes de lecture radio depuis les titres diffusés. Pure Kotlin. */
object PlaylistsRadio {
    /** Durée des listes radio, en secondes (7 jours). */
    const val DUREE_S = 7L * 24 * 60 * 60

    const val A_CHERCHER = 20

    /** Nombre max d'ids par URL `watch_videos`. */
    const val PAR_LOT = 50

    fun construire(
        diffuses: List<TitreDiffuse>,
        local: (artiste: String, titre: String) -> Boolean = { _, _ -> false },
        ouvert: (artiste: String, titre: String) -> Boolean = { _, _ -> false },
        exclureOuverts: Boolean = false,
        lien: (artiste: String, titre: String) -> String?
    ): PlaylistRadio {
        val vus = HashSet<String>()
        val dedoublonnes = ArrayList<TitreDiffuse>()
        for (t in diffuses) {
            // The first title for each normalised key wins. Later duplicates' counts and dates are
            // dropped, not summed.
            val cle = Normalisation.cleAime(t.artiste, t.titre)
            if (vus.add(cle)) dedoublonnes += t
        }
        // Most played first, then most recent. Full ties keep input order.
        val tries = dedoublonnes.sortedWith(compareByDescending<TitreDiffuse> { it.fois }.thenByDescending { it.dernier })
        val liens = ArrayList<String>()
        val introuvables = ArrayList<TitreDiffuse>()
        var deja = 0
        var sansOuvert = 0
        for (t in tries) {
            val dejaDansFichier = local(t.artiste, t.titre)
            if (dejaDansFichier) {
                deja++
                continue
            }
            // Titre déjà ouvert : écarté si demandé.
            if (exclureOuverts && ouvert(t.artiste, t.titre)) {
                sansOuvert++
                continue
            }
            // An id failing ID_VIDEO counts as not found.
            val id = lien(t.artiste, t.titre)?.takeIf { YouTubeMusic.ID_VIDEO.matches(it) }
            if (id != null) liens += id else introuvables += t
        }
        // Two titles can resolve to the same id, hence distinct. The total counts every
        // deduplicated title, skipped ones included. Only the first 20 misses are kept.
        return PlaylistRadio(liens.distinct(), tries.size, introuvables.take(20), deja, sansOuvert)
    }

    /** URLs `watch_videos` regroupant les ids valides par lots de [PAR_LOT]. */
    fun lots(ids: List<String>): List<String> =
        ids.filter { YouTubeMusic.ID_VIDEO.matches(it) }.distinct()
            .chunked(PAR_LOT)
            .map { "https://www.youtube.com/watch_videos?video_ids=" + it.joinToString(",") }
}
