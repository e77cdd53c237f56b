package fr.talraria.acemymusic.lecture

import android.content.Context
import android.os.Handler
import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.MediaSource

/**
 * Rendu audio qui signale à [SonieAudio] les flux lus par le décodeur et ceux
 * qui arrivent en sortie.
 */
internal class RenduSonie(
    contexte: Context,
    adaptateurs: MediaCodecAdapter.Factory,
    selecteur: MediaCodecSelector,
    repli: Boolean,
    gestionnaire: Handler?,
    ecouteur: AudioRendererEventListener?,
    sortie: AudioSink,
    private val sonie: SonieAudio,
) : MediaCodecAudioRenderer(contexte, adaptateurs, selecteur, repli, gestionnaire, ecouteur, sortie) {

    /** Media3 ouvre un nouveau flux : la sonie note son décalage et sa période. */
    @Throws(ExoPlaybackException::class)
    override fun onStreamChanged(
        formats: Array<Format>,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaSource.MediaPeriodId,
    ) {
        // Called before super, so the sonie has the new stream's offset and period before the base
        // renderer takes the stream.
        sonie.fluxLu(offsetUs, mediaPeriodId.periodUid)
        super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId)
    }

    /** Le décalage du flux de sortie change : la sonie suit le flux joué. */
    override fun onOutputStreamOffsetUsChanged(outputStreamOffsetUs: Long) {
        super.onOutputStreamOffsetUsChanged(outputStreamOffsetUs)
        // Unlike fluxLu, this is reported after super has handled the change, so the sonie follows
        // the stream actually being played.
        sonie.fluxJoue(outputStreamOffsetUs)
    }
}
