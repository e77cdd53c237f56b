/*
 * Turns one indexed file into a measurement plus a tempo cache that the caller must keep in place
 * of the one passed in. The hash comes from the cache when uri, size and modification time match,
 * or is computed; otherwise the method returns null. One decoded excerpt serves both tempo,
 * analysed only when the cache lacks this hash, and volume.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import fr.talraria.acemymusic.coeur.CacheTempo
import fr.talraria.acemymusic.coeur.ResultatTempo
import fr.talraria.acemymusic.coeur.Tempo
import fr.talraria.acemymusic.coeur.Volume
import fr.talraria.acemymusic.lecture.DecodeurAudio

/**
 * Mesure une fiche depuis son contenu : empreinte SHA-256, tempo (repris
 * du cache s'il est connu, sinon analysé sur l'extrait décodé) et volume
 * sur l'extrait décodé. Renvoie aussi le cache tempo mis à jour.
 */
class MesureurFichiers(private val contexte: Context) {

    fun mesurer(f: FichierIndexe, cache: CacheTempo): Pair<MesureFichier, CacheTempo>? {
        val uri = Uri.parse(f.uri)
        val t0 = SystemClock.elapsedRealtime()
        val sha = cache.shaDe(f.uri, f.taille, f.modifie)
            ?: Sha256Fichiers.de(contexte, uri, f.taille, f.modifie)
            ?: return null
        // The window depends on the duration in seconds, e.g. 180000 ms gives 180.0.
        val fenetre = Tempo.extrait(f.dureeMs / 1000.0)
        val decode = DecodeurAudio.extraitBrut(contexte, uri, fenetre.first, fenetre.second)

        val cacheTempo = cache.parSha(sha)
        val tempoCalcule = if (cacheTempo != null) {
            // A cached entry without bpm yields no tempo instead of re-analysis.
            cacheTempo.bpm?.let { ResultatTempo(it, cacheTempo.confiance) }
        } else {
            decode?.let { d ->
                // Moyenne des canaux → mono
                val mono = ShortArray(d.pcm.size / d.canaux) { i ->
                    ((0 until d.canaux).sumOf { d.pcm[i * d.canaux + it].toInt() } / d.canaux).toShort()
                }
                Tempo.analyser(Tempo.versMono11025(mono, 1, d.frequence))
            }
        }
        // The second branch links the file to a known hash and keeps the original analysis time.
        val newCache = if (cacheTempo == null) cache.noter(
            f.uri, f.taille, f.modifie, sha, tempoCalcule, fenetre,
            System.currentTimeMillis() / 1000,
        ) else if (cache.shaDe(f.uri, f.taille, f.modifie) == null) cache.noter(
            f.uri, f.taille, f.modifie, sha, cacheTempo.bpm, cacheTempo.confiance,
            fenetre, cacheTempo.le,
        ) else cache

        val vol = decode?.let { Volume.analyser(it.pcm, it.canaux, it.frequence) }

        // The last flag records whether decoding succeeded.
        return (MesureFichier(vol?.lufs ?: Double.NaN, vol?.gainDb, vol?.crete,
            tempoCalcule?.bpm, tempoCalcule?.confiance, sha, decode != null) to newCache)
    }
}
