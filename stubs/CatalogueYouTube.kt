// Stand-in, not the app's code: what the stand-ins of YouTube (Music search, oEmbed, thumbnails) add to the catalogue
// of stubs/ (Catalogue.kt): the videos of each recording, with made-up ids, channels and view counts.
package stubs

import java.security.MessageDigest
import java.util.Base64
import stubs.Catalogue.Enregistrement
import stubs.Catalogue.Groupe

/**
 * Each recording of the catalogue has its track ("art track", type ATV, on the artist's "- Topic" channel, with the
 * cover of its first album as thumbnail) and its official video (type OMV, on the artist's channel); some have a
 * live video put up by a listener (type UGC), which a search also finds.
 */
object CatalogueYouTube {
    enum class Type(val musique: String) { ATV("MUSIC_VIDEO_TYPE_ATV"), OMV("MUSIC_VIDEO_TYPE_OMV"), UGC("MUSIC_VIDEO_TYPE_UGC") }

    class Video(
        val id: String, val enregistrement: Enregistrement, val type: Type, val titre: String, val chaine: String,
        val dureeS: Int, val vues: Long, val groupe: Groupe?,
    )

    /** A made-up video id: 11 characters of [A-Za-z0-9_-] drawn from [cle]. */
    fun id(cle: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest("stand-in/youtube/$cle".toByteArray()))
            .take(11)

    /** The release group whose cover the track shows: the first album that holds it, else its first release. */
    fun groupe(e: Enregistrement): Groupe? {
        val parutions = Catalogue.parutionsDe(e).sortedBy { it.date }
        return (parutions.firstOrNull { it.groupe.type == "Album" && it.groupe.secondaires.isEmpty() } ?: parutions.firstOrNull())?.groupe
    }

    private val live = setOf("around-the-world", "one-more-time", "dance")

    val videos: List<Video> by lazy {
        Catalogue.enregistrementsTous.flatMap { e ->
            val a = e.artiste
            val g = groupe(e)
            val s = e.dureeMs / 1000
            listOfNotNull(
                Video(id("${e.cle}/atv"), e, Type.ATV, e.titre, "$a - Topic", s, 1_000_000L + s * 7_919L, g),
                Video(id("${e.cle}/omv"), e, Type.OMV, "$a - ${e.titre} (Official Video)", a, s + 12, 50_000_000L + s * 104_729L, g),
                if (e.cle in live) Video(id("${e.cle}/live"), e, Type.UGC, "$a - ${e.titre} (live)", "concerts filmés", s + 95, 48_213L, null)
                else null,
            )
        }
    }

    private val parId: Map<String, Video> by lazy { videos.associateBy { it.id } }

    fun video(id: String): Video? = parId[id]

    /** The track video of [e] (its type ATV). */
    fun piste(e: Enregistrement): Video = videos.first { it.enregistrement == e && it.type == Type.ATV }

    /** The videos that a search of [q] finds: those of each recording it names, the track first. */
    fun chercher(q: String): List<Video> =
        RechercheCatalogue.enregistrements(q).flatMap { e -> videos.filter { it.enregistrement == e }.sortedBy { it.type.ordinal } }
}
