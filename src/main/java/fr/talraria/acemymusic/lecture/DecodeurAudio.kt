/*
 * Decodes a time window of an audio track into 16-bit PCM. MediaExtractor feeds compressed samples
 * to a MediaCodec decoder, and the decoder's output is collected in a byte stream. extrait first
 * checks a cache keyed by the URI string. On a miss it calls extraitSansCache, which runs
 * extraitBrut and averages the channels into mono, and the result is stored in the cache.
 * extraitBrut alternates feeding input and draining output until end of stream, a buffer past the
 * window end, or a stop by the guard. Any exception makes it return null.
 */
package fr.talraria.acemymusic.lecture

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import fr.talraria.acemymusic.coeur.CacheExtraits
import fr.talraria.acemymusic.coeur.GardeDecodage
import fr.talraria.acemymusic.coeur.Reechantillonneur
import java.io.ByteArrayOutputStream
import java.nio.ByteOrder

/**
 * Décodage d'un extrait de piste vers du PCM 16 bits, via MediaExtractor + MediaCodec.
 * Les extraits mono récents sont gardés en cache.
 */
object DecodeurAudio {

    /** PCM brut (canaux entrelacés à la fréquence source). */
    class PcmBrut(val pcm: ShortArray, val canaux: Int, val frequence: Int)

    /** Décode l'extrait [debutS]–[debutS]+[dureeS] en mono 16 bits à la fréquence SOURCE. */
    fun extrait(
        context: Context,
        uri: Uri,
        debutS: Double,
        dureeS: Double,
        annule: () -> Boolean = { false },
    ): PcmMono? {
        val cle = uri.toString()
        // On a hit, the cached mono samples and their rate are wrapped without decoding again.
        recents.chercher(cle, debutS, dureeS)?.let { return PcmMono(it.mono, it.frequence) }
        return extraitSansCache(context, uri, debutS, dureeS, annule)?.also {
            // Only successful decodes are stored, so a null result from failure or cancellation is
            // retried on the next call.
            recents.ranger(cle, debutS, it.frequence, it.mono)
        }
    }

    private fun extraitSansCache(
        context: Context,
        uri: Uri,
        debutS: Double,
        dureeS: Double,
        annule: () -> Boolean,
    ): PcmMono? {
        val brut = extraitBrut(context, uri, debutS, dureeS, annule) ?: return null
        val canaux = brut.canaux
        // Mixage mono : la moyenne des canaux.
        val mono = ShortArray(brut.pcm.size / canaux) { i ->
            var somme = 0
            // The sum is kept in an Int so it cannot overflow a Short. Integer division truncates
            // toward zero, and a trailing partial frame is dropped. For example, stereo samples
            // 1000 and -3000 sum to -2000, giving -1000.
            for (c in 0 until canaux) somme += brut.pcm[i * canaux + c]
            (somme / canaux).toShort()
        }
        return PcmMono(mono, brut.frequence)
    }

    /** Décode l'extrait en PCM brut, canaux et fréquence source conservés. */
    fun extraitBrut(
        context: Context,
        uri: Uri,
        debutS: Double,
        dureeS: Double,
        annule: () -> Boolean = { false },
    ): PcmBrut? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            // The first track whose MIME type starts with audio/ is used. With no such track the
            // function returns null, and finally still releases the extractor.
            val piste = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            extractor.selectTrack(piste)
            val format = extractor.getTrackFormat(piste)
            // Valeurs de repli si le décodeur ne signale jamais de changement de format.
            var frequence = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var canaux = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            // For example, debutS 12.5 and dureeS 3 give debutUs 12_500_000 and finUs 15_500_000.
            val debutUs = (debutS * 1_000_000).toLong()
            val finUs = debutUs + (dureeS * 1_000_000).toLong()
            // Seeking to the previous sync point can start decoding before debutUs. Those early
            // buffers are filtered out later by the timestamp check. A start of zero skips the
            // seek.
            if (debutUs > 0) extractor.seekTo(debutUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.apply {
                configure(format, null, null, 0)
                start()
            }
            val sortie = ByteArrayOutputStream()
            val info = MediaCodec.BufferInfo()
            var fluxTermine = false
            var floatEnBloc = false
            // This starts true so the guard does not count the first round as stalled.
            var progres = true
            val garde = GardeDecodage(annule = annule)
            while (true) {
                // Garde-fou : la garde décide d'abandonner selon l'annulation et le progrès du tour précédent.
                if (!garde.continuer(progres)) return null
                progres = false
                if (!fluxTermine) {
                    val idxEntree = codec.dequeueInputBuffer(10_000)
                    if (idxEntree >= 0) {
                        val buffer = codec.getInputBuffer(idxEntree)!!
                        val lu = extractor.readSampleData(buffer, 0)
                        // End of stream is queued once the extractor is exhausted or the next
                        // sample lies past finUs. After that the loop only drains output.
                        if (lu < 0 || extractor.sampleTime > finUs) {
                            codec.queueInputBuffer(idxEntree, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            fluxTermine = true
                        } else {
                            codec.queueInputBuffer(idxEntree, 0, lu, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                        progres = true
                    }
                }
                val idxSortie = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    // The decoder's actual output format replaces the track's rate and channel
                    // count. It also reports whether samples arrive as floats.
                    idxSortie == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val nouveau = codec.outputFormat
                        frequence = nouveau.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        canaux = nouveau.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        floatEnBloc = nouveau.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                            nouveau.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                        progres = true
                    }
                    idxSortie >= 0 -> {
                        // Buffers are kept from 50 ms before the start up to finUs. For example,
                        // debutUs 12_500_000 accepts timestamps from 12_450_000.
                        if (info.size > 0 && info.presentationTimeUs >= debutUs - 50_000 &&
                            info.presentationTimeUs <= finUs
                        ) {
                            // Little-endian order makes asFloatBuffer read floats correctly and
                            // matches the byte order written below.
                            val buffer = codec.getOutputBuffer(idxSortie)!!.order(ByteOrder.LITTLE_ENDIAN)
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            if (floatEnBloc) {
                                // Décodeurs float : conversion de chaque échantillon en 16 bits.
                                val flottants = buffer.asFloatBuffer()
                                while (flottants.hasRemaining()) {
                                    // Values are clamped to the range -1 to 1, then scaled and
                                    // truncated. For example, 0.5f becomes 16383, written as 0xFF
                                    // and then 0x3F.
                                    val v = (flottants.get().coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
                                    sortie.write(v and 0xFF)
                                    sortie.write((v shr 8) and 0xFF)
                                }
                            } else {
                                val octets = ByteArray(info.size)
                                buffer.get(octets)
                                sortie.write(octets)
                            }
                        }
                        // Every output buffer is returned to the codec, whether or not its data
                        // was kept.
                        codec.releaseOutputBuffer(idxSortie, false)
                        progres = true
                        // The loop ends on the end-of-stream flag or on the first output buffer
                        // past finUs.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 ||
                            info.presentationTimeUs > finUs
                        ) break
                    }
                }
            }
            val pcm = Reechantillonneur.echantillons(sortie.toByteArray())
            // An empty decode counts as failure, so callers get null rather than an empty extract.
            if (pcm.isEmpty()) return null
            // The channel count is kept at one or more, so the mono mix never divides by zero.
            return PcmBrut(pcm, canaux.coerceAtLeast(1), frequence)
        } catch (e: Exception) {
            return null
        } finally {
            // Toutes les libérations isolées : si stop() lève (codec en erreur), ça ne doit
            // pas faire sauter release().
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            // The extractor is released on every path, including early returns and cancellation.
            extractor.release()
        }
    }

    /**
     * A single cache is shared by every call to extrait in the process.
     */
    private val recents = CacheExtraits()
}
