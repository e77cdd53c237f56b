package fr.talraria.acemymusic.lecture

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import fr.talraria.acemymusic.coeur.ChaineSonie
import fr.talraria.acemymusic.coeur.ProfilSonie
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

// processeur audio : applique la chaîne de sonie aux échantillons PCM 16 bits qui passent
class SonieAudio : BaseAudioProcessor() {
    val chaine = ChaineSonie()

    // le réglage de sonie du média donné, fourni de l'extérieur
    @Volatile
    var profilDe: (Any?) -> ProfilSonie? = { null }

    // cumulés depuis la création du processeur : temps de traitement et durée d'audio traitée
    @Volatile
    var nsCumul: Long = 0L
        private set

    @Volatile
    var secondesCumul: Double = 0.0
        private set

    // relie les octets qui entrent au média : le lecteur prévient quel média est entré à
    // ce bout d'audio (par la position), queueInput relit le réglage de ce média
    private val periodes = ConcurrentHashMap<Long, Any>()

    @Volatile
    private var periode: Any? = null

    // posé à l'arrivée de chaque média, lu par les octets : on vide la table au-delà d'une poignée,
    // sinon une longue radio accumule l'historique de chaque morceau
    fun fluxLu(offsetUs: Long, uid: Any?) {
        if (uid == null) return
        // above 64 entries the whole table is dropped, so an offset recorded before the clear is
        // no longer found by fluxJoue
        if (periodes.size > 64) periodes.clear()
        periodes[offsetUs] = uid
    }

    // le lecteur vient de passer à cette période : ce sont ses octets qu'on reçoit maintenant
    fun fluxJoue(offsetUs: Long) {
        // an unknown offset leaves periode unchanged, so the profile stays that of the last known
        // media
        periodes[offsetUs]?.let { periode = it }
    }

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // sans prise en charge du format, on est transparent
        return if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) inputAudioFormat else AudioProcessor.AudioFormat.NOT_SET
    }

    private var tampon = ShortArray(0)

    override fun queueInput(inputBuffer: ByteBuffer) {
        // an odd trailing byte is not consumed: 7 bytes remaining give 3 samples, 6 bytes read, 1
        // left in the input
        val echantillons = inputBuffer.remaining() / 2
        if (echantillons == 0) return

        val t0 = System.nanoTime()
        // le réglage lu au média qui entre, pas à celui qui s'avance
        chaine.changerProfil(profilDe(periode))
        // the work buffer only grows and is reused across calls
        if (tampon.size < echantillons) tampon = ShortArray(echantillons)
        // on lit sur une vue en little-endian, puis on avance l'entrée
        inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(tampon, 0, echantillons)
        inputBuffer.position(inputBuffer.position() + echantillons * 2)

        val f = inputAudioFormat
        chaine.traiter(tampon, echantillons, f.channelCount, f.sampleRate)

        // le résultat part à la sortie
        val sortie = replaceOutputBuffer(echantillons * 2)
        // the short view has its own position, so sortie's position is moved by hand before flip
        sortie.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(tampon, 0, echantillons)
        sortie.position(sortie.position() + echantillons * 2)
        sortie.flip()

        // 5 ms spent on 0.05 s of audio gives 100 ms per second from msParSeconde
        nsCumul += System.nanoTime() - t0
        if (f.channelCount > 0 && f.sampleRate > 0) {
            // 4800 samples in stereo at 48000 Hz add 0.05 s; zero channels or zero rate add
            // nothing
            secondesCumul += echantillons.toDouble() / f.channelCount / f.sampleRate
        }
    }

    // la dépense réelle relevée sur les octets qui passent : ms de traitement par seconde d'audio
    fun msParSeconde(): Double =
        if (secondesCumul > 0.0) nsCumul / 1_000_000.0 / secondesCumul else 0.0

}
