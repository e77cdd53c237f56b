package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import fr.talraria.acemymusic.radios
import java.security.MessageDigest

/**
 * Calcul et gestion du SHA-256 des fichiers locaux.
 *
 * Mis en cache dans [IndexMusiqueLocale] : on hache une fois par fichier, on réutilise ensuite.
 */
object Sha256Fichiers {
    /**
     * SHA-256 d'un fichier local — lu depuis le cache [IndexMusiqueLocale] si déjà calculé et si le
     * fichier n'a pas changé, sinon haché depuis le contenu et mis en cache.
     *
     * Retourne null uniquement si le fichier est illisible.
     */
    fun de(context: Context, uri: Uri, taille: Long?, modifie: Long?): String? {
        // Index local : si la fiche existe déjà et le fichier n'a pas bougé → CACHE READ.
        val deps = runCatching { context.radios.locaux }.getOrNull()
        val uriString = uri.toString()
        // Records are matched on the URI string by scanning all of them. Without a record the hash
        // is still computed but not cached.
        val fiche = deps?.fiches?.value?.values?.firstOrNull { it.uri == uriString }
        if (fiche != null && fiche.sha256 != null) {
            // A null size or date skips that check, so the cached hash is reused on the other
            // field alone.
            val fraiche = (taille == null || fiche.taille == taille) &&
                (modifie == null || fiche.modifie == modifie)
            if (fraiche) return fiche.sha256
        }
        // Sinon calculer puis CACHE WRITE.
        val sha = calculer(context, uri) ?: return null
        // Only an existing record gets the hash stored. A failing update is swallowed and the
        // computed hash is still returned.
        if (fiche != null) {
            runCatching { deps?.majSha(fiche.id, sha) }
        }
        return sha
    }

    /**
     * SHA-256 d'un fichier local — hache le contenu (64 caractères hexadécimaux).
     *
     * Retourne null uniquement si le fichier est illisible.
     */
    fun calculer(context: Context, uri: Uri): String? =
        runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            context.contentResolver.openInputStream(uri)?.use { flux ->
                val tampon = ByteArray(64 * 1024)
                while (true) {
                    val lu = flux.read(tampon)
                    if (lu < 0) break
                    digest.update(tampon, 0, lu)
                }
            } ?: return null
            // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters and a
            // byte of -1 gives "ff".
            digest.digest().joinToString("") { "%02x".format(it) }
        }.getOrNull()
}
