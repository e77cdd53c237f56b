/*
 * Builds a provenance record for an indexed audio file. de runs on the IO dispatcher and first
 * checks a shared cache. On a miss it merges the MediaStore row (skipped for followed folders),
 * text tags read through a ranged byte reader, the journal entry with the smallest le, and any
 * transfer receipt. immediate gives a synchronous result from index fields only, and the cache is
 * locked on itself for every read and write.
 */
package fr.talraria.acemymusic.donnees

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.ProvenanceFichier
import fr.talraria.acemymusic.coeur.TagsOrigine
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Calcule la provenance d’un fichier indexé.
 *
 * Le cache évite de relire les tags d’un même fichier à chaque
 * ouverture de la fiche. La clé inclut date/taille ; un fichier modifié de
 * l’extérieur est donc reconsidéré automatiquement.
 */
class ProvenanceLocale(private val contexte: Context) {
    /**
     * Access order (third argument true) makes each get move its entry to the end, so eviction
     * removes the least recently used entry.
     */
    private val cache =
        object : LinkedHashMap<String, Provenance>(32, 0.75f, true) {
            // Checked after each insertion: once the map holds 65 entries the eldest is dropped,
            // which caps the cache at 64.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Provenance>?) = size > 64
        }

    /**
     * Résultat volontairement simple et synchrone, sans lecture du fichier
     * ni du MediaStore.
     */
    fun immediate(f: FichierIndexe) =
        Provenance(
            dossier = ProvenanceFichier.dossierLisible(f.dossier),
            application = ProvenanceFichier.application(null, f.dossier, f.nom),
            nom = f.nom,
            ajoute = null,
            modifie = f.modifie.takeIf { it > 0 },
        )

    suspend fun de(f: FichierIndexe): Provenance = withContext(Dispatchers.IO) {
        // For example, id 12, modifie 1700 and taille 4096 give "12:1700:4096", so any change in
        // size or modification value misses the cache.
        val clef = "${f.id}:${f.modifie}:${f.taille}"
        // The lookup is locked because an access-order get reorders the map; the work below runs
        // unlocked, so two concurrent calls may both compute, and the last write wins.
        synchronized(cache) { cache[clef] }?.let { return@withContext it }

        val local = DossiersSuivis.estSuivi(f.id)
        // Any failure of the query becomes null, and dossier and name then fall back to the index
        // values.
        val ms = if (local) null else runCatching { mediaStore(f.id) }.getOrNull()
        val dossier = ms?.dossier ?: f.dossier
        val nomActuel = ms?.nom ?: f.nom
        // A failed tag read leaves an empty list, so links and mention are built without tags.
        val tags = runCatching { textes(Uri.parse(f.uri), f.taille) }.getOrElse { emptyList() }
        // Le journal des opérations garde le nom et le dossier d’origine
        // d’un fichier renommé ou déplacé depuis.
        val operation = runCatching { getRadios(contexte).journal.toutes() }.getOrElse { emptyList() }
            .filter { it.id == f.id && it.fait && it.nature != "corbeille" && (it.nomApres.isNotEmpty() || it.dossierApres.isNotEmpty()) }
            .minByOrNull { it.le }
        // Kept only when non-blank and different from the current name; otherwise no origin name
        // is reported.
        val anciennNom = operation?.nomAvant?.takeIf { it.isNotBlank() && it != nomActuel }
        val ancienDossier = operation?.dossierAvant?.trimEnd(*charArrayOf())?.takeIf { it.isNotBlank() && it != dossier.trimEnd(*charArrayOf()) }
        // First tries the package with the origin folder and name; if that gives null, retries
        // without a package using the current folder and name.
        val application =
            ProvenanceFichier.application(
                paquet = ms?.paquet,
                dossier = ancienDossier ?: dossier,
                nom = anciennNom ?: nomActuel,
            ) ?: ProvenanceFichier.application(null, dossier, nomActuel)

        val result = Provenance(
            dossier = ProvenanceFichier.dossierLisible(dossier),
            application = application,
            nom = nomActuel,
            ajoute = ms?.ajoute,
            modifie = (ms?.modifie ?: f.modifie).takeIf { it > 0 },
            liens = ProvenanceFichier.liens(tags, anciennNom ?: nomActuel).let { principales ->
                if (anciennNom != null) (principales + ProvenanceFichier.liens(emptyList(), nomActuel)).distinct()
                else principales
            },
            mention = ProvenanceFichier.mention(tags),
            transfert = runCatching { RecusTransfert(contexte).de(f.sha256, anciennNom ?: nomActuel) }.getOrNull(),
            nomOrigine = anciennNom,
            dossierOrigine = ancienDossier?.let(ProvenanceFichier::dossierLisible),
        )
        synchronized(cache) { cache[clef] = result }
        result
    }

    /**
     * Each field is null when the column is missing, empty or not positive.
     */
    private class LigneMs(val dossier: String?, val nom: String?, val ajoute: Long?, val modifie: Long?, val paquet: String?)

    private fun mediaStore(id: Long): LigneMs? {
        val q = Build.VERSION.SDK_INT >= 29
        /**
         * Column order sets the indexes read below: 0 added, 1 modified, 2 name, and 3 and 4 only
         * from API 29.
         */
        val colonnes = arrayOf(
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DISPLAY_NAME,
            if (q) MediaStore.Audio.Media.RELATIVE_PATH else null,
            if (q) MediaStore.Audio.Media.OWNER_PACKAGE_NAME else null,
        ).filterNotNull().toTypedArray()
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
        return contexte.contentResolver.query(uri, colonnes, null, null, null)?.use { c ->
            if (!c.moveToFirst()) return null
            LigneMs(
                dossier = if (q) texte(c, 3)?.trimEnd(*charArrayOf()) else null,
                nom = texte(c, 2),
                ajoute = c.getLong(0).takeIf { it > 0 },
                modifie = c.getLong(1).takeIf { it > 0 },
                paquet = if (q) texte(c, 4) else null,
            )
        }
    }

    /**
     * Lit une colonne texte ; null si la colonne est absente ou vide.
     */
    private fun texte(curseur: Cursor, colonne: Int) =
        colonne.takeIf { it < curseur.columnCount && !curseur.isNull(it) }?.let(curseur::getString)

    @Throws(IOException::class)
    private fun textes(source: Uri, taille: Long): List<String> =
        contexte.contentResolver.openFileDescriptor(source, "r")?.use { descripteur ->
            FileInputStream(descripteur.fileDescriptor).channel.use { canal ->
                val longueur = if (taille > 0) taille else canal.size()
                TagsOrigine.textes(longueur) { offset, maximum ->
                    if (offset < 0 || offset >= longueur || maximum <= 0) return@textes ByteArray(0)
                    // For example, longueur 1000, offset 900 and maximum 256 give 100 bytes.
                    val taillePlage = minOf(maximum.toLong(), longueur - offset).toInt()
                    val tampon = ByteBuffer.allocate(taillePlage)
                    var position = offset
                    // Positional reads repeat until the buffer is full or a read returns 0 or -1.
                    while (tampon.hasRemaining()) {
                        val lu = canal.read(tampon, position)
                        if (lu <= 0) break
                        position += lu
                    }
                    // Truncated to the bytes actually read, which can be fewer than requested.
                    tampon.array().copyOf(tampon.position())
                }
            }
        } ?: emptyList()
}
