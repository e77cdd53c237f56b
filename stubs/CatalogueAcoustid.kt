// Stand-in, not the app's code: what the stand-in of AcoustID adds to the catalogue of stubs/ (Catalogue.kt): the
// application keys it accepts and, for each recording, a made-up compressed fingerprint, its AcoustID track id and its
// number of submissions.
package stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import stubs.Catalogue.Enregistrement

object CatalogueAcoustid {
    /** The application keys (`client`) that the stand-in accepts; any other gets error 4, "invalid API key". */
    val CLES = setOf("b5Ru2ZqPxA", "Kt7wQe3LsN")

    /** The key that tests type in Réglages › Clés. */
    val CLE = CLES.first()

    class Piste(val id: String, val enregistrements: List<Enregistrement>, val empreinte: String, val sources: Int) {
        /** The duration of the fingerprinted audio, in seconds (that of its first recording). */
        val dureeS: Int get() = enregistrements.first().dureeMs / 1000
    }

    /**
     * A compressed fingerprint as Chromaprint writes it (URL-safe base64 without padding: algorithm byte, 24-bit
     * count of 32-bit items, then packed bits), drawn from [cle] for a track of [dureeS] seconds.
     */
    fun empreinte(cle: String, dureeS: Int): String {
        val items = minOf(dureeS, 120) * 8
        val octets = ByteArray(4 + items * 3 / 4)
        octets[0] = 1
        octets[1] = (items shr 16).toByte()
        octets[2] = (items shr 8).toByte()
        octets[3] = items.toByte()
        var bloc = MessageDigest.getInstance("SHA-256").digest("stand-in/acoustid/$cle".toByteArray())
        var i = 4
        while (i < octets.size) {
            for (b in bloc) { if (i < octets.size) octets[i++] = b }
            bloc = MessageDigest.getInstance("SHA-256").digest(bloc)
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(octets)
    }

    /** One AcoustID track (one fingerprint) per recording of the catalogue. */
    val pistes: List<Piste> by lazy {
        Catalogue.enregistrementsTous.map { e ->
            Piste(
                UUID.nameUUIDFromBytes("stand-in/acoustid-track/${e.cle}".toByteArray()).toString(),
                listOf(e), empreinte(e.cle, e.dureeMs / 1000), 3 + e.cle.length % 17,
            )
        }
    }

    /** The fingerprint held for [e]: what a test seeds in the app's fingerprint cache for a file of that recording. */
    fun empreinte(e: Enregistrement): String = pistes.first { e in it.enregistrements }.empreinte

    fun parEmpreinte(empreinte: String): Piste? = pistes.firstOrNull { it.empreinte == empreinte }
}
