package fr.talraria.acemymusic.donnees

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Annee
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.Morceau
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Musique enregistrée sur l'appareil : morceaux du MediaStore et dossiers suivis.
 *
 * L'accès au MediaStore exige la permission audio.
 */
class MusiqueLocale(private val contexte: Context) {

    val dossiers = DossiersMusique(contexte)

    /** Fournisseur de la liste des artistes associés. */
    @Volatile
    var associes: () -> List<String> = { emptyList() }

    private val _morceaux = MutableStateFlow<List<Morceau>>(emptyList())
    val morceaux: StateFlow<List<Morceau>> = _morceaux.asStateFlow()

    /** Publie une liste de morceaux dans le flux [morceaux]. */
    fun publier(l: List<Morceau>) {
        _morceaux.value = l
    }

    /** Permission audio à demander (lecture des téléchargements). */
    val permission: String
        get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    fun autorise(): Boolean =
        ContextCompat.checkSelfPermission(contexte, permission) ==
            PackageManager.PERMISSION_GRANTED

    /** Relit l'index local de l'application puis renvoie les morceaux publiés. */
    suspend fun actualiser(): List<Morceau> {
        // The app context is cast to RadiosApp. Nothing here writes the flow directly, so the
        // result is whatever the flow holds once relire() has returned.
        val app = contexte.applicationContext as RadiosApp
        app.locaux.relire()
        return _morceaux.value
    }

    /** Un morceau MediaStore accompagné de son format, de son débit (optionnel) et de son dossier. */
    data class LigneMedia(
        val morceau: Morceau,
        val mime: String?,
        val debitBps: Int?,
        val dossier: String,
    )

    /**
     * Les morceaux du MediaStore d'au moins 2 s (avec format, et débit sur Android 11+).
     */
    suspend fun mediaStore(): List<LigneMedia> {
        /**
         * Without the audio permission, no query is attempted and the result is an empty list.
         */
        if (!autorise()) return emptyList()
        return withContext(Dispatchers.IO) {
            val lignes = mutableListOf<LigneMedia>()
            // relative_path est un mécanisme du stockage scopé (Android 10 / API 29).
            // Sur Android 9 et avant, il n'existe pas : demander la colonne ferait échouer
            // toute la requête, d'où son omission.
            val scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            // Le débit (bitrate) n'est disponible qu'à partir d'Android 11 (API 30).
            val debitDispo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            val colonnes = listOfNotNull(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.MIME_TYPE,
                if (scoped) MediaStore.Audio.Media.RELATIVE_PATH else null,
                if (debitDispo) MediaStore.Audio.Media.BITRATE else null,
            ).toTypedArray()
            // Musique : is_music, plus sur le stockage scopé les téléchargements NewPipe.
            // On recoupe la durée afin d'écarter les artefacts sans durée.
            val restriction = buildString {
                // These parentheses are required: AND binds tighter than OR, so without them
                // NewPipe downloads would skip the 2 s duration filter.
                append("(")
                append("${MediaStore.Audio.Media.IS_MUSIC} != 0")
                if (scoped) append(" OR ${MediaStore.Audio.Media.RELATIVE_PATH} LIKE 'Download/NewPipe/%'")
                append(")")
                append(" AND ${MediaStore.Audio.Media.DURATION} >= 2000")
            }
            // A null cursor produces an empty list; a failed query throws, so that the caller keeps
            // its index.
            contexte.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                colonnes, restriction, null, null,
            )?.use { c ->
                // Indices absents sur les anciennes versions : -1 (pas lus).
                val iRelPath = if (scoped) c.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH) else -1
                val iDebit = if (debitDispo) c.getColumnIndex(MediaStore.Audio.Media.BITRATE) else -1
                while (c.moveToNext()) {
                    // The column index is looked up on each row. A null string becomes "".
                    fun str(col: String): String = c.getString(c.getColumnIndex(col)) ?: ""
                    fun lng(col: String): Long = c.getLong(c.getColumnIndex(col))
                    val artiste = str(MediaStore.Audio.Media.ARTIST)
                        .takeUnless { it == MediaStore.UNKNOWN_STRING }.orEmpty()
                    val morceau = Morceau(
                        id = lng(MediaStore.Audio.Media._ID),
                        artiste = artiste,
                        titre = str(MediaStore.Audio.Media.TITLE),
                        album = str(MediaStore.Audio.Media.ALBUM),
                        dureeMs = lng(MediaStore.Audio.Media.DURATION),
                        albumId = lng(MediaStore.Audio.Media.ALBUM_ID),
                        taille = lng(MediaStore.Audio.Media.SIZE),
                        modifie = lng(MediaStore.Audio.Media.DATE_MODIFIED),
                        // Année nettoyée : vide, 0 ou aberrante → null (affichage Inconnu).
                        annee = Annee.valide(
                            lng(MediaStore.Audio.Media.YEAR).takeIf { it > 0L },
                        ),
                        nom = str(MediaStore.Audio.Media.DISPLAY_NAME),
                    )
                    // The MIME type can be null and is passed on as is.
                    val mime: String? = c.getString(c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE))
                    // The isNull check makes a missing bitrate null rather than 0.
                    val debit: Int? = if (iDebit >= 0 && !c.isNull(iDebit)) c.getInt(iDebit) else null
                    // Le chemin relatif tient lieu de dossier (absent avant Android 10).
                    val dossier = if (iRelPath >= 0) (c.getString(iRelPath) ?: "").trimEnd('/') else ""
                    lignes.add(LigneMedia(morceau, mime, debit, dossier))
                }
            }
            lignes
        }
    }

    /**
     * Durée (ms) d'un morceau vue par le MediaStore, ou null s'il est absent, illisible
     * ou issu d'un dossier suivi (hors MediaStore).
     */
    fun dureeMediaStore(id: Long): Long? {
        // Ids from followed folders have no MediaStore row, so no query is made.
        if (DossiersSuivis.estSuivi(id)) return null
        return runCatching {
            contexte.contentResolver.query(
                uri(id), arrayOf(MediaStore.Audio.Media.DURATION), null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) { if (c.isNull(0)) 0L else c.getLong(0) } else null
            }
        }.getOrNull()
    }

    /**
     * Demande le scan du fichier [chemin] (s'il est donné) puis attend, au plus [maxMs],
     * que le MediaStore mesure une durée d'au moins 2 s pour le morceau [id].
     */
    suspend fun attendreMediaStore(id: Long, chemin: String?, maxMs: Long = 5_000L) {
        if (chemin != null) {
            runCatching {
                // The scan runs asynchronously with no callback, and its failures are ignored. The
                // loop below polls for its result instead.
                android.media.MediaScannerConnection.scanFile(contexte, arrayOf(chemin), null, null)
            }
        }
        // elapsedRealtime is monotonic, so changes to the wall clock do not shorten or stretch the
        // wait. With the default 5000 ms and 250 ms between polls, there are about 20 queries at
        // most.
        val fin = android.os.SystemClock.elapsedRealtime() + maxMs
        while (android.os.SystemClock.elapsedRealtime() < fin) {
            // A null here also comes from a failed query or a followed-folder id.
            val d = dureeMediaStore(id) ?: return        // absent du MediaStore : rien à attendre
            if (d >= 2_000L) return                      // durée mesurée par Android
            kotlinx.coroutines.delay(250)
        }
    }

    /** URI lisible d'un morceau. */
    fun uri(id: Long): Uri {
        // A followed id that cannot be resolved gives Uri.EMPTY, never null.
        if (DossiersSuivis.estSuivi(id)) return dossiers.uri(id) ?: Uri.EMPTY
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
    }

    /** Jaquette de l'album (albumart), associée par Android. */
    fun jaquette(albumId: Long?): String? =
        albumId?.let {
            // The URI is built without checking that any album art exists. A null albumId gives
            // null.
            ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"), it,
            ).toString()
        }
}
