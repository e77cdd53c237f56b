/*
 * Records cover exclusions per key and decides whether a cover URL is excluded for that key.
 * exclusion stores the URL with the identifiers parsed by mbids, and exclue compares a candidate
 * URL against those stored fields.
 */
package fr.talraria.acemymusic.coeur

/**
 * Politique d'exclusion des pochettes.
 *
 * On ne conserve pas seulement l'URL exacte, mais aussi les identifiants MusicBrainz
 * extraits des URL Cover Art Archive.
 */
object ExclusionsPochettes {
    private val MBID = Regex("""[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}""")

    fun mbids(url: String?): Pair<String?, String?> {
        // Other URLs yield two nulls, so only exact URL equality can exclude them.
        if (url == null || !url.contains("coverartarchive.org")) return null to null
        val releaseGroup = Regex("""release-group/(${MBID.pattern})""").find(url)?.groupValues?.get(1)
        val release = Regex("""release/(${MBID.pattern})""").find(url)?.groupValues?.get(1)
        // Release comes first and release group second; callers destructure in that order.
        return release to releaseGroup
    }

    fun exclue(cle: String, url: String?, liste: List<ExclusionPochette>): Boolean {
        if (url == null) return false
        val (mbidRelease, mbidGroup) = mbids(url)
        // The null checks stop an exclusion whose stored identifier is null from matching a URL
        // that has no identifier.
        return liste.any { exclusion ->
            exclusion.cle == cle &&
                (exclusion.url == url ||
                    (mbidRelease != null && exclusion.mbidRelease == mbidRelease) ||
                    (mbidGroup != null && exclusion.mbidReleaseGroup == mbidGroup))
        }
    }

    fun exclusion(
        cle: String,
        url: String?,
        motif: MotifPochette,
        le: Long,
        artiste: String = "",
        titre: String = "",
    ): ExclusionPochette {
        val (mbidRelease, mbidGroup) = mbids(url)
        return ExclusionPochette(
            cle = cle,
            artiste = artiste,
            titre = titre,
            url = url,
            mbidRelease = mbidRelease,
            mbidReleaseGroup = mbidGroup,
            motif = motif.code,
            le = le,
        )
    }

    /**
     * distinct collapses duplicates, and nulls are dropped.
     */
    fun references(e: ExclusionPochette): List<String> =
        listOfNotNull(e.url, e.mbidRelease, e.mbidReleaseGroup).distinct()
}
