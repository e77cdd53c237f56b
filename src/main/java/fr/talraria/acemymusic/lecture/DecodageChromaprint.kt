/*
 * Decodes the first audio track of a URI into 16-bit PCM with MediaExtractor and MediaCodec,
 * feeding each decoded block straight into a CalculChromaprint and returning its fingerprint with
 * the rate, channel count, duration and elapsed time. One loop alternates between queueing
 * compressed samples into the codec and draining decoded output. GardeDecodage decides on each
 * turn whether to go on, based on whether the previous turn made progress. The calculation is
 * created lazily on the first non-empty output, so it uses the format the codec reports.
 * Cancellation, an exception, a format change after computing starts, or an empty fingerprint all
 * yield null, and the finally block releases codec and extractor.
 */
package fr.talraria.acemymusic.lecture

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import fr.talraria.acemymusic.coeur.GardeDecodage
import fr.talraria.acemymusic.coeur.chromaprint.CalculChromaprint
import fr.talraria.acemymusic.coeur.chromaprint.EmpreinteChromaprint
import java.nio.ByteOrder
import kotlin.math.round

/**
 * Décode l'audio d'une piste en PCM avec MediaExtractor + MediaCodec,
 * puis produit son empreinte Chromaprint.
 *
 * Décodage streamé par blocs et alimentation incrémentale du calcul : aucun tableau
 * couvrant tout le morceau n'est alloué.
 */
object DecodageChromaprint {

    /** Empreinte calculée + métadonnées utiles au journal de diagnostic. */
    class Resultat(
        val empreinte: EmpreinteChromaprint,
        /** Durée du fichier traité en secondes. */
        val dureeS: Int,
        val frequence: Int,
        val canaux: Int,
        val ms: Long,
    )

    /**
     * @param uri piste audio à analyser.
     * @param annule renvoie true pour interrompre le décodage.
     * @return empreinte + métadonnées, ou null si décodage/empreinte a échoué.
     */
    fun calculer(
        context: Context,
        uri: Uri,
        annule: () -> Boolean = { false },
    ): Resultat? {
        // Taken before opening the source, so ms covers extraction, decoding and fingerprinting.
        val debut = SystemClock.elapsedRealtime()
        val extractor = MediaExtractor()
        // Declared outside the try so the finally block can stop and release it only if it was
        // created.
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            // Piste audio
            val piste = (0 until extractor.trackCount).firstOrNull { idx ->
                extractor.getTrackFormat(idx).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            // Without selecting it, readSampleData would return no samples for this track.
            extractor.selectTrack(piste)
            val format = extractor.getTrackFormat(piste)
            // Durée annoncée par le conteneur, en microsecondes.
            val dureeUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                // A value of -1 marks an unknown duration, and dureeS then falls back on the
                // decoded frame count.
                format.getLong(MediaFormat.KEY_DURATION)
            } else {
                -1L
            }

            // The track was chosen because its MIME starts with audio/, so it is non-null here.
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val codecNonNul = MediaCodec.createDecoderByType(mime)
            codec = codecNonNul
            codecNonNul.configure(format, null, null, 0)
            codecNonNul.start()

            // These are container values and may be replaced by an output format change before the
            // calculation exists; a missing key throws and ends in null.
            var frequence = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var canaux = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var calcul: CalculChromaprint? = null
            var totalEchantillons = 0L
            val info = MediaCodec.BufferInfo()
            // La sortie peut être en PCM flottant : conversion en 16 bits pour le calcul.
            var formatFlottant = false
            // Reused across blocks and only grown, so steady decoding allocates nothing new.
            var tmpShort = ShortArray(0)

            val decodage = GardeDecodage(annule = annule)
            var entreeTerminee = false
            var sortieTerminee = false
            // Starts true so the first check counts as progress; each turn resets it and sets it
            // when a buffer moves or the format changes.
            var progres = true

            while (!sortieTerminee) {
                if (!decodage.continuer(progres)) return null
                progres = false

                // Alimenter le codec en entrée (attente de 10 ms au plus).
                if (!entreeTerminee) {
                    // The timeout is in microseconds: 10_000 is 10 ms.
                    val idxIn = codecNonNul.dequeueInputBuffer(10_000L)
                    if (idxIn >= 0) {
                        val buf = codecNonNul.getInputBuffer(idxIn)!!
                        val taille = extractor.readSampleData(buf, 0)
                        // A negative size means the extractor is exhausted; an empty buffer
                        // flagged end of stream makes the codec flush its remaining output.
                        if (taille < 0) {
                            codecNonNul.queueInputBuffer(idxIn, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            entreeTerminee = true
                        } else {
                            codecNonNul.queueInputBuffer(idxIn, 0, taille, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                        progres = true
                    }
                }

                val idxOut = codecNonNul.dequeueOutputBuffer(info, 10_000L)
                when {
                    idxOut == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val fmt = codecNonNul.outputFormat
                        val nouvelleFrequence = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        val nouveauxCanaux = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // Before the first non-empty output the format may change freely, since
                        // nothing has been fed yet.
                        if (calcul != null && (nouvelleFrequence != frequence || nouveauxCanaux != canaux)) {
                            // Le calcul déjà commencé ne peut pas changer de fréquence
                            // ni de nombre de canaux.
                            return null
                        }
                        frequence = nouvelleFrequence
                        canaux = nouveauxCanaux
                        // Without the encoding key, output is treated as 16-bit integer PCM.
                        formatFlottant = fmt.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                            fmt.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
                            android.media.AudioFormat.ENCODING_PCM_FLOAT
                        progres = true
                    }
                    idxOut >= 0 -> {
                        if (info.size > 0) {
                            val calculEnCours = calcul ?: CalculChromaprint(
                                frequence,
                                canaux.coerceAtLeast(1),
                            ).also { calcul = it }
                            val out = codecNonNul.getOutputBuffer(idxOut)!!
                            // The float and short views created below start at this position, stop
                            // at this limit and keep this byte order.
                            val octets = out.order(ByteOrder.LITTLE_ENDIAN)
                            octets.position(info.offset)
                            octets.limit(info.offset + info.size)
                            // For example, a 4096-byte block holds 1024 floats or 2048 shorts.
                            val nbValeurs = if (formatFlottant) info.size / 4 else info.size / 2
                            if (tmpShort.size < nbValeurs) tmpShort = ShortArray(nbValeurs)
                            if (formatFlottant) {
                                val floats = octets.asFloatBuffer()
                                var i = 0
                                while (i < nbValeurs) {
                                    // Scaled and clamped: 1.0 gives 32768, clamped to 32767, while
                                    // -1.0 gives -32768.
                                    val v = round(floats.get().toDouble() * 32768.0)
                                        .toLong()
                                        .coerceIn(Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong())
                                    tmpShort[i] = v.toShort()
                                    i++
                                }
                            } else {
                                octets.asShortBuffer().get(tmpShort, 0, nbValeurs)
                            }
                            // Values interleave channels, so 2048 stereo values make 1024 frames;
                            // a trailing partial frame is dropped.
                            val frames = nbValeurs / calculEnCours.canaux
                            calculEnCours.alimenter(tmpShort, 0, frames)
                            totalEchantillons += frames.toLong()
                        }
                        // Every dequeued output buffer must be returned, or the codec stalls for
                        // lack of buffers.
                        codecNonNul.releaseOutputBuffer(idxOut, false)
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sortieTerminee = true
                        } else if (calcul?.besoinDeDonnees == false) {
                            // Le calcul a assez de données : inutile de décoder
                            // le reste du morceau.
                            break
                        }
                        progres = true
                    }
                }
            }

            val calculTermine = calcul ?: return null
            // Tells the calculation whether the whole stream was decoded or it stopped early.
            val empreinte = calculTermine.terminer(sortieTerminee)
            val brute = empreinte.brute
            if (brute.isEmpty()) return null
            // Rounded to the nearest second: 3_499_999 µs gives 3 and 3_500_000 gives 4.
            val dureeS = if (dureeUs > 0) {
                ((dureeUs + 500_000) / 1_000_000).toInt()
            } else if (!sortieTerminee) {
                // Décodage arrêté avant la fin : durée inconnue.
                0
            } else {
                // totalEchantillons counts frames, so 441_000 frames at 44100 Hz give 10 s.
                Math.round(totalEchantillons.toDouble() / frequence).toInt()
            }
            return Resultat(
                empreinte = empreinte,
                dureeS = dureeS,
                frequence = frequence,
                canaux = canaux,
                ms = SystemClock.elapsedRealtime() - debut,
            )
        } catch (_: Exception) {
            // Any failure, including an unreadable source or unsupported codec, is reported only
            // as null.
            return null
        } finally {
            // Wrapped because stop can throw when the codec was created but never started.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            extractor.release()
        }
    }
}
