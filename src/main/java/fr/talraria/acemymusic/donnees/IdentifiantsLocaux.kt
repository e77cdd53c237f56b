package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.IdentifiantsTags
import fr.talraria.acemymusic.coeur.LectureTags
import java.io.FileInputStream
import java.nio.ByteBuffer

/**
 * Identifiants d'un fichier local, lus directement dans le fichier
 * via son descripteur.
 */
object IdentifiantsLocaux {

    /** Taille d'un lot de fichiers lus. */
    const val LOT = 200

    /** Seuil de lecture en ligne (un quart de [LOT]). */
    const val EN_LIGNE = LOT / 4

    fun lire(contexte: Context, uri: Uri, taille: Long): LectureTags =
        runCatching {
            // A null descriptor or any thrown exception falls back to empty fields with source
            // "aucune".
            contexte.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).channel.use { canal ->
                    val total = if (taille > 0) taille else canal.size()
                    IdentifiantsTags.lireTout(total) { offset, taille ->
                        if (offset < 0 || offset >= total || taille <= 0) {
                            ByteArray(0)
                        } else {
                            val tampon = ByteBuffer.allocate(
                                minOf(taille.toLong(), total - offset).toInt()
                            )
                            var lu = offset
                            // A positional read may return fewer bytes, so this loops until full
                            // or end of file.
                            while (tampon.hasRemaining()) {
                                val n = canal.read(tampon, lu)
                                if (n <= 0) break
                                lu += n
                            }
                            // The array is trimmed to the bytes actually read.
                            tampon.array().copyOf(tampon.position())
                        }
                    }
                }
            }
        }.getOrNull() ?: LectureTags(ChampsTags(), null, "aucune")

    /** [f] enrichi de ses identifiants, piste, disque, artiste et année d'album lus dans le fichier. */
    fun avec(contexte: Context, f: FichierIndexe): FichierIndexe {
        val r = lire(contexte, Uri.parse(f.uri), f.taille)
        // A missing piste becomes "", so aLire stops treating the file as unread.
        return f.copy(identifiants = r.identifiants.encoder(), piste = r.champs.piste ?: "",
                      disque = r.champs.disque,
                      artisteAlbum = r.champs.artisteAlbum,
                      anneeAlbum = r.champs.anneeAlbum)
    }

    /** Vrai tant que les identifiants ou la piste du fichier n'ont pas été lus. */
    fun aLire(f: FichierIndexe): Boolean = f.identifiants == null || f.piste == null
}
