/*
 * Serves a fixed one-song audio table to queries on the "media" authority once installer has
 * registered it, so the library index has a file to scan under Robolectric. Each query builds a
 * fresh cursor from that single row, shaped by the caller's projection. Writes change nothing:
 * insert returns null, and delete and update report zero rows. The tests call installer before
 * rescanning.
 */
package fr.talraria.acemymusic.ui

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The phone's MediaStore as the index reads it, holding one song (id [ID]); Robolectric has none of its own. */
class MediaStoreFactice : ContentProvider() {
    private val ligne = mapOf(
        Media._ID to ID, Media.ARTIST to "Daft Punk", Media.TITLE to "Around the World", Media.ALBUM to "Homework",
        Media.DURATION to 180_000L, Media.ALBUM_ID to 5L, Media.SIZE to 4_000_000L, Media.DATE_MODIFIED to 1_700_000_000L,
        Media.YEAR to 1997, Media.DISPLAY_NAME to "Around the World.mp3", Media.MIME_TYPE to "audio/mpeg",
        Media.RELATIVE_PATH to "Music/", Media.BITRATE to 320_000, Media.IS_MUSIC to 1,
    )

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // With no projection every column of the row is returned; a requested column missing from
        // the map comes back as null rather than failing.
        val colonnes = projection ?: ligne.keys.toTypedArray()
        return MatrixCursor(colonnes).apply {
            // A path like /external/audio/media/41 gets the row; an album or image path gets an
            // empty cursor with the same columns.
            if (uri.path.orEmpty().startsWith("/external/audio/media")) addRow(colonnes.map { ligne[it] })
        }
    }
    override fun getType(uri: Uri): String = "audio/mpeg"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val ID = 41L

        /** Grants the audio permission and puts the stand-in under the "media" authority. */
        fun installer() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Both permissions are granted so the read is allowed whichever one the running API
            // level checks.
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
            Robolectric.setupContentProvider(MediaStoreFactice::class.java, "media")
        }
    }
}
