package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.PochetteEcriture
import fr.talraria.acemymusic.coeur.TagsConnus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dépôt des pochettes des fichiers connus, rangées dans le dossier
 * « pochettes » de l'application.
 *
 * L’adresse content://…?v= porte la date de modification du fichier.
 */
class PochettesConnues(private val contexte: Context) {

    private val dossier = File(contexte.filesDir, "pochettes").apply { mkdirs() }

    /**
     * The id is written as 16 zero-padded hex digits, for example 255 gives
     * connue-00000000000000ff.
     */
    private fun nom(id: Long) = "connue-%016x".format(id)

    fun fichier(id: Long): File = File(dossier, "${nom(id)}.jpg")

    /**
     * The v= value follows the file's modification time, so the address changes whenever the file
     * is rewritten.
     */
    internal fun adresse(id: Long, f: File): String =
        "content://${contexte.packageName}.images/p/${nom(id)}?v=${f.lastModified()}"

    /**
     * Télécharge une fois la pochette désignée par les liens https://
     * des étiquettes et la dépose ; son adresse passe alors en tête des
     * pochettes des étiquettes.
     */
    suspend fun garder(id: Long, t: TagsConnus): TagsConnus = withContext(Dispatchers.IO) {
        val liens = t.pochettes.filter { it.startsWith("https://") }
        if (liens.isEmpty()) return@withContext t
        val f = fichier(id)
        // Download happens only when no file exists yet. An existing file is reused even if the
        // links differ.
        if (!f.isFile) {
            // Any failure, or a result other than Obtenue, returns the tags unchanged.
            val octets = runCatching {
                val corrections = getRadios(contexte).corrections
                (corrections.pochetteAEcrire(contexte, liens) as? PochetteEcriture.Obtenue)?.octets
            }.getOrNull() ?: return@withContext t
            runCatching {
                // Writing to a .tmp file, then renaming it, means the final name is only seen once
                // fully written.
                val tmp = File(dossier, f.name + ".tmp")
                tmp.writeBytes(octets)
                tmp.renameTo(f)
            }
        }
        // Checked again because the write or rename may have failed.
        if (!f.isFile) return@withContext t
        // La pochette déposée passe en tête ; les anciennes adresses
        // content:// sont retirées.
        t.copy(
            pochettes = listOf(adresse(id, f)) +
                t.pochettes.filterNot { it.startsWith("content://") },
        )
    }

    fun oublier(id: Long) {
        runCatching { fichier(id).delete() }
    }
}
