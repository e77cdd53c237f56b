/*
 * Builds a one-line label for the audio stream being played from Media3 format fields: codec name,
 * bitrate, sample rate, channels and adaptive container, joined with " · ", leaving out unknown or
 * zero parts.
 */
package fr.talraria.acemymusic.lecture

import androidx.media3.common.MimeTypes

internal object InfosLecture {
    /**
     * Libellé du flux servi, composé depuis les champs du Format Media3
     * et la chaîne RFC 6381 de codecs, quand elle est donnée.
     */
    fun flux(mime: String?, codecs: String?, debit: Int, frequence: Int, canaux: Int, conteneur: String?): String {
        // Unlisted MIME types lose their "audio/" prefix, and null gives "inconnu"; a non-blank
        // codecs string is added in parentheses, e.g. "AAC (mp4a.40.2)".
        val nom = when (mime) {
            "audio/flac" -> "FLAC"
            "audio/mpeg" -> "MP3"
            "audio/mp4a-latm" -> "AAC"
            "audio/opus" -> "Opus"
            "audio/vorbis" -> "Vorbis"
            "audio/raw" -> "PCM"
            else -> mime?.removePrefix("audio/") ?: "inconnu"
        } + (codecs?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: "")
        // Null parts are dropped, so MP3 at 320000 b/s, 44100 Hz, 2 channels, no container gives
        // "MP3 · 320 kbit/s · 44100 Hz · stéréo".
        return listOfNotNull(
            nom,
            debit.takeIf { it > 0 }?.let { "${it / 1000} kbit/s" },
            frequence.takeIf { it > 0 }?.let { "$it Hz" },
            when (canaux) {
                // Channel counts outside 1..16, including 0, add nothing.
                1 -> "mono"
                2 -> "stéréo"
                in 3..16 -> "$canaux canaux"
                else -> null
            },
            when (conteneur) {
                // Only HLS or DASH containers are named.
                MimeTypes.APPLICATION_M3U8 -> "HLS"
                MimeTypes.APPLICATION_MPD -> "DASH"
                else -> null
            },
        ).joinToString(" · ")
    }

}
