package fr.talraria.acemymusic.lecture

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.urlHttpsSure
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Sert les pochettes au système en lecture seule : les fichiers locaux (`p/…`), résolus
 * selon le préfixe de leur nom, et les jaquettes réseau, repérées par le sha256 de leur URL
 * et obtenues par le cache de jaquettes.
 */
class FournisseurImages : ContentProvider() {
    companion object {
        /** sha256(url) → url ; vidée au-delà de 5000 entrées. */
        private val adresses = ConcurrentHashMap<String, String>()

        /**
         * URI content:// de la pochette à l'adresse [url] ; null si l'URL n'est pas
         * une adresse https sûre.
         */
        fun uri(paquet: String, url: String?): Uri? {
            val sure = urlHttpsSure(url) ?: return null
            // 32 digest bytes become 64 lowercase hex characters, the only form openFile accepts.
            val cle = MessageDigest.getInstance("SHA-256")
                .digest(sure.toByteArray())
                .joinToString("") { "%02x".format(it) }
            // Clearing drops every earlier key, so URIs issued before then fail with
            // FileNotFoundException.
            if (adresses.size > 5000) adresses.clear()
            adresses[cle] = sure
            return Uri.parse("content://$paquet.images/i/$cle")
        }
    }

    override fun onCreate() = true

    /**
     * Any mode other than exactly "r", including "rw", raises SecurityException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Lecture seule.
        if (mode != "r") throw SecurityException("lecture seule")
        // Pochettes locales : le stock qui résout le nom dépend de son préfixe.
        if (uri.pathSegments.firstOrNull() == "p") {
            // Without the app context, every branch yields null and ends in FileNotFoundException.
            val appli = context?.applicationContext as? RadiosApp
            val nom = uri.lastPathSegment.orEmpty()
            val fichier = when {
                // "hd-" is tested before "fichier-"; any other name goes to the plain pochettes
                // store.
                nom.startsWith("hd-") -> appli?.pochettesHd?.fichierParNom(nom)
                nom.startsWith("fichier-") -> appli?.pochettesFichiers?.fichierParNom(nom)
                else -> appli?.pochettes?.fichierParNom(nom)
            } ?: throw FileNotFoundException()
            return ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        // Only keys shaped like those from uri() are looked up.
        val cle = uri.lastPathSegment?.takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }
            ?: throw FileNotFoundException()
        // The map is in memory only, so keys from another process or before a clear are unknown.
        val url = adresses[cle] ?: throw FileNotFoundException()
        val appli = context?.applicationContext as? RadiosApp
            ?: throw FileNotFoundException()

        val fichier = appli.jaquettes.obtenir(url) ?: throw FileNotFoundException()
        return ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri) = "image/*"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?,
    ) = 0
}
