package fr.talraria.acemymusic.coeur

/**
 * Liens vers les fiches MusicBrainz, de la forme `https://musicbrainz.org/<entité>/<mbid>`.
 */
object LiensMusicBrainz {

    /**
     * The trailing slash is needed because entity paths are appended directly after it.
     */
    private const val SITE = "https://musicbrainz.org/"

    /** Artist page, keyed off the person's MBID. A person without an MBID yields no link. */
    fun personne(p: Personne, role: String? = null): String? =
        p.mbid?.let { SITE + "artist/$it" }

    /** Label page, keyed off the label's MBID. */
    fun label(mbid: String): String = "${SITE}label/$mbid"

    /** Album page, keyed off the release-group MBID. */
    fun album(mbidReleaseGroup: String): String = "${SITE}release-group/$mbidReleaseGroup"
}
