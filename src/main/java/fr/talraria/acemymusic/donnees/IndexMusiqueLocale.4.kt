package fr.talraria.acemymusic.donnees

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Build
import fr.talraria.acemymusic.coeur.Morceau
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class IndexMusiqueLocale(
    private val contexte: Context,
    private val musique: MusiqueLocale,
    private val scope: CoroutineScope,
) {
    private val charge = CompletableDeferred<Unit>()
    private val verrouRelire = Mutex()
    /** Parcours en cours. */
    private val _parcours = MutableStateFlow(false)
    /** Relit l'intégralité de l'index. */
    suspend fun relire(dossiers: Boolean) {
        withContext(Dispatchers.IO) {
            // Sérialisation : une seconde relecture lancée pendant celle-ci attend sa fin.
            verrouRelire.withLock {
                // Rereading waits until the index has finished loading.
                charge.await()
                _parcours.value = true
                try {
                    relireSansVerrou(dossiers)
                } finally {
                    // Resets the flag even when rereading fails or is cancelled.
                    _parcours.value = false
                }
            }
        }
    }

    private fun FichierIndexe.morceau(): Morceau = Morceau(
        id = id,
        artiste = artiste,
        titre = titre,
        album = album,
        dureeMs = dureeMs,
        albumId = albumId,
        taille = taille,
        modifie = modifie,
        annee = annee,
        nom = nom,
    )

    private fun techniqueMediaStore(l: MusiqueLocale.LigneMedia): Pair<String?, Int?> {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(contexte, musique.uri(l.morceau.id))
            val avecJaquette = runCatching { retriever.embeddedPicture != null }
                .getOrDefault(false)
            // The sample rate key is only available from Android 12 (API 31).
            val frequence = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE)
                    ?.toIntOrNull()
            } else {
                null
            }
            // The album cover is looked up only when the file embeds a picture.
            val jaquette = if (avecJaquette) musique.jaquette(l.morceau.albumId) else null
            return Pair(jaquette, frequence)
        } catch (e: Exception) {
            return Pair(null, null)
        } finally {
            // A failed release is ignored so it cannot replace the returned result.
            runCatching { retriever.release() }
        }
    }

    private fun pochetteDossier(id: Long): String? {
        val dossier = File(contexte.filesDir, "pochettes").apply { mkdirs() }
        // The id is negated and written as 16 hex digits, so id 1 gives "ffffffffffffffff" and id
        // -255 gives "00000000000000ff".
        val cle = "%016x".format(-id)
        val fichier = File(dossier, "integree-$cle.jpg")
        // The cover is read and written only once; an existing file is reused.
        if (!fichier.isFile) {
            val octets = musique.dossiers.pochetteIntegree(id) ?: return null
            // A failed write returns null rather than a URI to a missing file.
            runCatching { fichier.writeBytes(octets) }.onFailure { return null }
        }
        return "content://${contexte.packageName}.images/p/integree-$cle"
    }

}
