package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import fr.talraria.acemymusic.coeur.PassagesParles
import fr.talraria.acemymusic.coeur.Tempo
import fr.talraria.acemymusic.lecture.DecodeurAudio

/**
 * Extraction partielle d'échantillons par décodage, pour repérer les passages
 * parlés d'une piste avec [PassagesParles].
 *
 * On ne décode que les 30 premières et les 30 dernières secondes, jamais la piste
 * entière, converties en mono 11025 Hz.
 */
object DecodagePassagesParles {

    /**
     * Extrait PCM **mono 11025 Hz** de 30 s à partir de [debutS].
     * `null` si le fichier est illisible/non décodable.
     */
    fun extrait(c: Context, uri: Uri, debutS: Double): ShortArray? {
        val e = DecodeurAudio.extrait(c, uri, debutS, 30.0) ?: return null
        return Tempo.versMono11025(e.mono, 1, e.frequence)
    }

    /**
     * Décode le début et la fin d'une piste pour en déduire les passages parlés.
     *
     * `null` = illisible/non décodable ; résultat par défaut pour une piste de
     * moins de 45 s.
     */
    fun decoder(c: Context, f: FichierAAnalyser): PassagesParles.Resultat? {
        val duree = f.dureeMs / 1000.0
        // Too short for two separate 30 s windows, so the default result is returned without
        // decoding.
        if (duree < 45.0) return PassagesParles.Resultat()

        val uri = Uri.parse(f.uri)
        // Start of the last 30 s: 170 s for a 200 s track. Under 60 s the two windows overlap, so
        // 50 s gives 0–30 s and 20–50 s.
        val debutPioche = maxOf(0.0, duree - 30.0)

        // If either extraction fails, the whole track counts as unreadable.
        val debuts = extrait(c, uri, 0.0) ?: return null
        val fins = extrait(c, uri, debutPioche) ?: return null
        return PassagesParles.detecter(debuts, fins, debutPioche, duree)
    }
}
