package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import fr.talraria.acemymusic.coeur.EcritureLocale
import fr.talraria.acemymusic.coeur.ErreurTags
import fr.talraria.acemymusic.coeur.FluxAudio
import java.io.File
import java.io.InputStream

/** Accès brut aux fichiers audio : lecture en flux, empreinte, copie. */
class FluxFichiers(private val contexte: Context) {

    /** Flux de lecture d'un fichier externe (SAF). */
    fun ouvrir(u: Uri): InputStream =
        contexte.contentResolver.openInputStream(u)
            ?: throw ErreurTags("fichier illisible")

    /** Empreinte d'un fichier externe. */
    fun empreinte(u: Uri): String = ouvrir(u).use { FluxAudio.empreinte(it) }

    /** Empreinte d'un fichier de travail (même algorithme). */
    fun empreinte(f: File): String = f.inputStream().use { FluxAudio.empreinte(it) }

    /** Recopie un fichier de travail sur le fichier externe, tronqué d'abord
     *  (un fichier plus court ne garde pas les restes de l'ancien). */
    fun ecrireDepuis(u: Uri, f: File) {
        val out = contexte.contentResolver.openOutputStream(u, "wt")
            ?: throw ErreurTags("écriture refusée par Android")
        // The flush sits inside use, so a failure while pushing buffered bytes still propagates to
        // the caller.
        out.use { sortie -> f.inputStream().use { entree -> FluxAudio.copier(entree, sortie) }; sortie.flush() }
    }

    /**
     * Copie un fichier externe vers un fichier de travail en calculant son
     * empreinte pendant la lecture, puis relit la copie pour la vérifier.
     * Renvoie l'empreinte ; en cas d'échec, le .tmp (et une copie non
     * conforme) sont supprimés.
     */
    fun copierVers(u: Uri, f: File): String {
        // The copy goes to a .tmp beside f; f only appears through the rename, once the whole
        // source has been read.
        val tmp = File(f.parentFile, f.name + ".tmp")
        val digest = FluxAudio.sha256()
        try {
            ouvrir(u).use { entree ->
                tmp.outputStream().use { sortie ->
                    FluxAudio.copier(entree, sortie, digest)
                    sortie.flush()
                    sortie.fd.sync() // AVANT tout contrôle et tout effacement
                }
            }
        } catch (e: Throwable) {
            // Any Throwable removes the partial copy and is rethrown unchanged.
            tmp.delete()
            throw e
        }
        val sha = FluxAudio.hex(digest)
        // This rereads f from disk and compares it with the digest taken while reading the source.
        // A failed rename or a mismatch deletes both files.
        if (!tmp.renameTo(f) || empreinte(f) != sha) {
            tmp.delete(); f.delete()
            throw ErreurTags("copie de secours impossible : rien n'est écrit")
        }
        return sha
    }

    /** Contrôle d'espace avant de copier un fichier de travail en lieu sûr. */
    fun verifierEspace(dossier: File, taille: Long, copies: Int) {
        // le dossier doit exister pour que usableSpace soit juste.
        dossier.mkdirs()
        // A non-null message means the copies do not fit, and it is raised as ErreurTags.
        EcritureLocale.espaceManquant(taille, dossier.usableSpace, copies)
            ?.let { throw ErreurTags(it) }
    }
}
