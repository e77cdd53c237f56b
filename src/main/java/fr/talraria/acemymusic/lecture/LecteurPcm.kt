/*
 * Plays a decoded 16-bit PCM sound through a streaming AudioTrack, optionally followed by a second
 * sound looped until stopped. The companion's decoder turns a file into a PcmSon. preparer builds
 * the track and pre-fills it silently. demarrer then sets the volume, starts playback and hands
 * the remaining data to a daemon writer thread, and liberer tears everything down. The order must
 * be preparer then demarrer, and demarrer succeeds only once per preparer. The volatile flags are
 * shared between callers and the writer thread.
 */
package fr.talraria.acemymusic.lecture

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

/** Lecteur PCM d'un son, suivi éventuellement d'une nappe jouée en boucle. */
class LecteurPcm {

    private var piste: AudioTrack? = null

    private var fil: Thread? = null

    private var son: PcmSon? = null
    private var nappe: PcmSon? = null

    /**
     * arret is raised by liberer and polled by the writer thread to leave its loops. finEcriture
     * is the head position at which a non-looping sound ends, or -1 while unknown or looping.
     */
    @Volatile private var arret = false
    @Volatile private var lancee = false
    @Volatile private var finEcriture = -1L
    /**
     * Count of shorts accepted during pre-fill; the writer thread resumes from this index.
     */
    private var ecrit = 0

    /**
     * True only between preparer and demarrer.
     */
    val prete: Boolean get() = piste != null && !lancee
    val joue: Boolean get() {
        val t = piste ?: return false
        // playbackHeadPosition is a wrapping 32-bit frame counter, so the mask reads it unsigned.
        // Once the head reaches finEcriture, a non-looping sound reports false.
        return lancee && !arret && (finEcriture < 0L ||
            (t.playbackHeadPosition.toLong() and 0xffffffffL) < finEcriture)
    }

    /** Prépare la lecture sans produire encore de son. */
    fun preparer(s: PcmSon, n: PcmSon?) {
        // Drops any previous track and thread, so one instance holds at most one track.
        liberer()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(s.frequence)
            .setChannelMask(if (s.canaux == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO)
            .build()
        val min = AudioTrack.getMinBufferSize(s.frequence, format.channelMask, AudioFormat.ENCODING_PCM_16BIT)
        // The second term is 240 ms of samples, which is 120 ms of 16-bit bytes. For example, 48
        // kHz stereo gives 48000*2*240/1000 = 23040 bytes, unless twice the minimum buffer is
        // larger.
        val tampon = max(min * 2, s.frequence * s.canaux * 240 / 1000)
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(format)
            .setBufferSizeInBytes(tampon)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        son = s
        // The loop is written into the same track, so it is dropped if its channel count or rate
        // differs.
        nappe = n?.takeIf { it.canaux == s.canaux && it.frequence == s.frequence }
        arret = false
        lancee = false
        finEcriture = -1L
        // Pré-remplit la piste, muette, sans bloquer.
        t.setVolume(0f)
        // tampon/2 shorts fill the byte buffer. A negative error code is clamped so the writer
        // starts from 0.
        ecrit = t.write(s.pcm, 0, min(s.pcm.size, tampon / 2), AudioTrack.WRITE_NON_BLOCKING).coerceAtLeast(0)
        piste = t
    }

    /** Lance le son, suivi de la nappe en boucle si demandé ; false si rien n'est prêt ou déjà lancé. */
    fun demarrer(volume: Float, avecNappe: Boolean): Boolean {
        val t = piste ?: return false
        val s = son ?: return false
        // A second call on the same preparation is refused.
        if (lancee) return false
        lancee = true
        t.setVolume(volume)
        t.play()
        val suite = if (avecNappe) nappe else null
        fil = Thread({
            var i = ecrit
            // Écrit la suite du son, puis la nappe en boucle jusqu'à l'arrêt.
            while (!arret && i < s.pcm.size) {
                // Writes in chunks of up to 4096 shorts, waiting for room. A zero or negative
                // return, such as after liberer stops the track, ends writing.
                val w = t.write(s.pcm, i, min(4_096, s.pcm.size - i), AudioTrack.WRITE_BLOCKING)
                if (w <= 0) break
                i += w
            }
            if (suite == null) {
                // With no loop, the end position is recorded so joue turns false once the head
                // reaches it.
                finEcriture = s.trames.toLong()
                return@Thread
            } else while (!arret) {
                var j = 0
                while (!arret && j < suite.pcm.size) {
                    val w = t.write(suite.pcm, j, min(4_096, suite.pcm.size - j), AudioTrack.WRITE_BLOCKING)
                    if (w <= 0) return@Thread
                    j += w
                }
            }
        }, "son-transition").apply { isDaemon = true ; start() }
        return true
    }

    fun volume(v: Float) { piste?.setVolume(v) }

    /**
     * Sets arret first and clears piste so the writer and the getters see the stop. stop()
     * unblocks a pending blocking write before the join.
     */
    fun liberer() {
        arret = true
        val t = piste
        piste = null
        runCatching {
            t?.pause()
            t?.flush()
            // Interrompt la piste avant d'attendre le fil d'écriture.
            t?.stop()
        }
        // The join is bounded to 200 ms, so a stuck writer cannot hang the caller; release follows
        // either way.
        runCatching { fil?.join(200) }
        runCatching { t?.release() }
        fil = null
        lancee = false
    }

    companion object {
        /** Décode la première piste audio de f en PCM 16 bits, ou null si illisible. */
        fun decoder(f: File): PcmSon? = runCatching {
            val x = MediaExtractor()
            try {
                x.setDataSource(f.absolutePath)
                // Takes the first track whose MIME starts with audio/. If there is none, decoder
                // returns null and the finally still releases the extractor.
                val dossier = (0 until x.trackCount).firstOrNull {
                    x.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: return null
                x.selectTrack(dossier)
                val format = x.getTrackFormat(dossier)
                // A missing MIME throws here, and runCatching turns that into null.
                val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                var canaux = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                var frequence = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                val morceaux = ArrayList<ShortArray>()
                var total = 0
                try {
                    codec.configure(format, null, null, 0)
                    codec.start()
                    val info = MediaCodec.BufferInfo()
                    var fin = false
                    while (true) {
                        if (!fin) {
                            // Timeouts are 10 ms. Input is fed until readSampleData goes negative,
                            // then the end-of-stream flag is queued once.
                            val entree = codec.dequeueInputBuffer(10_000)
                            if (entree >= 0) {
                                val tampon = codec.getInputBuffer(entree)!!
                                val taille = x.readSampleData(tampon, 0)
                                if (taille < 0) {
                                    codec.queueInputBuffer(entree, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    fin = true
                                } else {
                                    codec.queueInputBuffer(entree, 0, taille, x.sampleTime, 0)
                                    x.advance()
                                }
                            }
                        }
                        val sortie = codec.dequeueOutputBuffer(info, 10_000)
                        // The decoder may report a different channel count or rate than the
                        // container; the last reported values are used.
                        if (sortie == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            canaux = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            frequence = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        } else if (sortie >= 0) {
                            // Reads 16-bit samples in native order from the valid region only,
                            // giving info.size/2 shorts.
                            val tampon = codec.getOutputBuffer(sortie)!!.order(ByteOrder.nativeOrder())
                            tampon.position(info.offset)
                            tampon.limit(info.offset + info.size)
                            val morceau = ShortArray(info.size / 2)
                            tampon.asShortBuffer().get(morceau)
                            morceaux.add(morceau)
                            total += morceau.size
                            codec.releaseOutputBuffer(sortie, false)
                            // Stops at end of stream or past 20*48000*2 = 1,920,000 shorts, which
                            // is 20 s of 48 kHz stereo.
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 || total > 20L * 48_000 * 2) break
                        }
                    }
                } finally {
                    runCatching { codec.stop() }
                    codec.release()
                }
                val pcm = ShortArray(morceaux.sumOf { it.size })
                var p = 0
                morceaux.forEach { it.copyInto(pcm, p) ; p += it.size }
                // Output with no samples yields null.
                if (pcm.isEmpty()) null else PcmSon(pcm, canaux, frequence)
            } finally {
                x.release()
            }
        }.getOrNull()
    }
}
