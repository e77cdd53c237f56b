/*
 * Builds the player's renderers and audio sink so that SonieAudio sees the audio. With a sonie,
 * buildAudioRenderers adds one RenduSonie built from the selector, fallback flag, handler,
 * listener and sink that Media3 passes in. buildAudioSink then makes a DefaultAudioSink whose only
 * processor is that sonie. Without a sonie, the parent builds the renderers and the sink gets no
 * processors. Both overrides read the same sonie field.
 */
package fr.talraria.acemymusic.lecture

import android.content.Context
import android.os.Handler
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/**
 * Fabrique de rendus qui branche [SonieAudio] comme processeur du sink audio
 * et installe [RenduSonie] à la place du rendu audio par défaut. Sans sonie,
 * les rendus audio restent ceux de Media3.
 */
internal class RendusSonie(
    contexte: Context,
    private val sonie: SonieAudio? = null,
) : DefaultRenderersFactory(contexte) {

    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        // The local copy lets the null check smart-cast the property.
        val s = sonie
        if (s == null) {
            super.buildAudioRenderers(
                context,
                extensionRendererMode,
                mediaCodecSelector,
                enableDecoderFallback,
                audioSink,
                eventHandler,
                eventListener,
                out,
            )
            // Returning here keeps RenduSonie out of the list.
            return
        }

        // The factory's own codec adapter factory is reused, so RenduSonie opens codecs the same
        // way the default renderer would.
        val adaptateurs = getCodecAdapterFactory()
        // This path adds just this one audio renderer to out.
        out.add(
            RenduSonie(
                contexte = context,
                adaptateurs = adaptateurs,
                selecteur = mediaCodecSelector,
                repli = enableDecoderFallback,
                gestionnaire = eventHandler,
                ecouteur = eventListener,
                sortie = audioSink,
                sonie = s,
            )
        )

    }

    /**
     * Float output is forced off whatever enableFloatOutput says, and listOfNotNull gives an empty
     * processor array when sonie is null.
     */
    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink =
        DefaultAudioSink.Builder(context)
            .setAudioProcessors(
                listOfNotNull(sonie).toTypedArray()
            )
            // La sortie flottante reste toujours désactivée.
            .setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
}
