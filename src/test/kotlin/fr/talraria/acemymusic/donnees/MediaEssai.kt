package fr.talraria.acemymusic.donnees

import android.Manifest
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore.Audio.Media
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.CacheEmpreintes
import fr.talraria.acemymusic.coeur.CommentairesVorbis
import fr.talraria.acemymusic.coeur.EmpreinteFichier
import fr.talraria.acemymusic.coeur.StockEmpreintes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Catalogue
import stubs.CatalogueAcoustid
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * The device's MediaStore as the tests see it: an "audio/media" table whose rows point at real small files in the
 * app's cache, served by a provider registered under the "media" authority.
 */
object MediaEssai {
    class Ligne(val id: Long, val fichier: File, val artiste: String, val titre: String, val album: String,
                val dureeMs: Long, val mime: String, var modifie: Long) { var jetee = false }

    val lignes = ConcurrentHashMap<Long, Ligne>()

    class Fournisseur : ContentProvider() {
        private val colonnes = arrayOf(Media._ID, Media.ARTIST, Media.TITLE, Media.ALBUM, Media.DURATION, Media.ALBUM_ID,
            Media.SIZE, Media.DATE_MODIFIED, Media.YEAR, Media.DISPLAY_NAME, Media.MIME_TYPE, Media.RELATIVE_PATH,
            Media.BITRATE, Media.ALBUM_ARTIST, Media.GENRE)

        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
            val c = MatrixCursor(p?.let { arrayOf(*it) } ?: colonnes)
            if (!uri.path.orEmpty().startsWith("/external/audio/media")) return c
            val id = uri.lastPathSegment?.toLongOrNull()
            for (l in lignes.values.sortedBy { it.id }) {
                if (id != null && l.id != id || l.jetee) continue
                val v = mapOf(Media._ID to l.id, Media.ARTIST to l.artiste, Media.TITLE to l.titre, Media.ALBUM to l.album,
                    Media.DURATION to l.dureeMs, Media.ALBUM_ID to 0L, Media.SIZE to l.fichier.length(),
                    Media.DATE_MODIFIED to l.modifie, Media.YEAR to 0L, Media.DISPLAY_NAME to l.fichier.name,
                    Media.MIME_TYPE to l.mime, Media.RELATIVE_PATH to "Music/", Media.BITRATE to null)
                c.addRow(c.columnNames.map { v[it] })
            }
            return c
        }
        override fun getType(uri: Uri): String? = lignes[uri.lastPathSegment?.toLongOrNull()]?.mime
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?): Int =
            lignes.remove(uri.lastPathSegment?.toLongOrNull())?.let { it.fichier.delete(); 1 } ?: 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        // MediaStore.createWriteRequest and the other requests: the system sheet that asks for the user's consent. A trash
        // request is taken as granted: its rows leave the answers for the trash, or come back from it.
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle = Bundle().apply {
            if (method == "create_trash_request") {
                val jetee = extras!!.getParcelable("content_values", ContentValues::class.java)!!.getAsBoolean(Media.IS_TRASHED)
                val uris = extras.getParcelable("clip_data", ClipData::class.java)!!
                for (i in 0 until uris.itemCount) lignes[uris.getItemAt(i).uri.lastPathSegment?.toLongOrNull()]?.jetee = jetee
            }
            putParcelable("result", PendingIntent.getActivity(context, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE))
        }
    }

    /** The app with the audio permission granted and an empty MediaStore. */
    fun app(): RadiosApp {
        val app = ApplicationProvider.getApplicationContext<RadiosApp>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        lignes.clear()
        Robolectric.buildContentProvider(Fournisseur::class.java).create(ProviderInfo().apply { authority = "media" })
        return app
    }

    fun ajouter(c: Context, id: Long, nom: String, octets: ByteArray, artiste: String, titre: String,
                album: String = "", dureeMs: Long = 180_000L, mime: String = "audio/flac"): Ligne {
        val f = File(c.cacheDir, "media/$id/$nom").apply { parentFile!!.mkdirs(); writeBytes(octets) }
        val l = Ligne(id, f, artiste, titre, album, dureeMs, mime, 1_700_000_000L + id).also { lignes[id] = it }
        // The file's bytes as the resolver hands them (a descriptor needs java.io opened to the JVM's tests).
        val resolveur = shadowOf(c.contentResolver)
        val uri = Uri.parse("content://media/external/audio/media/$id")
        resolveur.registerInputStreamSupplier(uri) { FileInputStream(l.fichier) }
        // A write changes the file's date, as the MediaStore would after a rescan.
        resolveur.registerOutputStreamSupplier(uri) { l.modifie++; FileOutputStream(l.fichier) }
        return l
    }

    /** A small FLAC file: STREAMINFO, Vorbis comments, then [audio]. */
    fun flac(commentaires: List<String>, audio: ByteArray = ByteArray(3000) { (it * 7 % 251).toByte() }): ByteArray {
        val c = CommentairesVorbis.encoder("essai", commentaires)
        return "fLaC".toByteArray() + byteArrayOf(0, 0, 0, 34) + ByteArray(34) +
            byteArrayOf(0x84.toByte(), 0, (c.size shr 8).toByte(), c.size.toByte()) + c + audio
    }

    /**
     * Runs [bloc] off the main thread while the main looper keeps turning (the app's code hops to Dispatchers.Main).
     */
    @OptIn(DelicateCoroutinesApi::class)
    fun <T> attendre(bloc: suspend CoroutineScope.() -> T): T {
        val d = GlobalScope.async(Dispatchers.IO) { bloc() }
        val fin = System.currentTimeMillis() + 30_000
        while (!d.isCompleted && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return runBlocking { d.await() }
    }

    /** Indexes what the MediaStore holds, as the app does on start and on each change. */
    fun indexer(app: RadiosApp) = attendre { app.locaux.pret(); app.locaux.relire(false) }

    /**
     * Puts Around the World's fingerprint (known under [signature], if given) in the app's cache, as computed earlier:
     * Robolectric decodes no audio. The depot, one per JVM, reads its file once, so one of this app takes its place at
     * once (a re-read left running by an earlier test's app would otherwise make it on that app). Gives its SHA-256.
     */
    fun semerEmpreinte(app: RadiosApp, signature: String? = null): String {
        val sha = "ab".repeat(32)
        val empreinte = EmpreinteFichier(sha, CatalogueAcoustid.empreinte(Catalogue.eAroundTheWorld), 180, 120.0, 1_700_000_000_000L)
        File(app.filesDir, "empreintes-acoustid.json").writeText(CacheEmpreintes.ecrire(StockEmpreintes(
            empreintes = mapOf(sha to empreinte), signatures = listOfNotNull(signature).associateWith { sha },
        )))
        DepotEmpreintesAcoustid.Companion::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(DepotEmpreintesAcoustid.Companion, DepotEmpreintesFichier(app))
        return sha
    }
}
