/*
 * Gathers the export files an import reads from Storage Access Framework URIs, turning each picked
 * document, folder tree or zip archive into EntreeExport items. lire sends tree URIs to the
 * recursive parcourir and single documents to document. Both hand zip archives to zip and plain
 * files to lireBorne. Every kept entry then goes through ajouter, which enforces the file count
 * and cumulated byte limits. The counters lus and octetsLus are reset at the start of each lire
 * call and shared by all of its sources.
 */
package fr.talraria.acemymusic.donnees.importation

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import fr.talraria.acemymusic.coeur.importation.AiguillageImport
import fr.talraria.acemymusic.coeur.importation.EntreeExport
import fr.talraria.acemymusic.coeur.importation.SourcesImport
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/**
 * Lecture d'une importation locale au Storage Access Framework : parcours du
 * dossier, lecture bornée des fichiers retenus (on ne fait jamais confiance à
 * la taille annoncée par la source), et archives zip décompressées en mémoire
 * (streaming, rien d'écrit sur le disque).
 */
class SourcesSaf(private val contexte: Context) {

    /**
     * Read from the context on every access rather than stored.
     */
    private val resolveur: ContentResolver get() = contexte.contentResolver

    /**
     * Number of entries kept during the current lire call; ajouter compares it with 5000.
     */
    private var lus = 0
    /**
     * Summed size of the kept entries for the current lire call; ajouter compares it with
     * TOTAL_MAX.
     */
    private var octetsLus = 0L

    /**
     * Lit les sources reçues ; les archives corrompues trouvées dans un dossier
     * sont notées dans [ignores]. Lève [ErreurSourceImport] si une source est
     * illisible ou si le total dépasse les bornes.
     */
    fun lire(uris: List<Uri>, ignores: MutableList<String>): List<EntreeExport> {
        // Reset here so the limits apply to all the URIs given in one call together, not to each
        // URI separately.
        lus = 0
        octetsLus = 0
        val sortie = ArrayList<EntreeExport>()
        for (uri in uris) {
            try {
                if (DocumentsContract.isTreeUri(uri)) {
                    val racine = DocumentsContract.getTreeDocumentId(uri)
                    parcourir(uri, racine, "", sortie, ignores)
                } else {
                    document(uri, sortie)
                }
            } catch (e: IOException) {
                // An open or read failure in any source stops the whole import, and the source is
                // named by its display name, queried again.
                throw ErreurSourceImport("illisible : ${nom(uri)} (${e.message ?: "erreur de lecture"})")
            }
        }
        return sortie
    }

    /**
     * Display name from the provider, falling back to the URI's last path segment, then to an
     * empty string when both are missing.
     */
    private fun nom(uri: Uri): String {
        return resolveur.query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment ?: ""
    }

    /** Un document sélectionné seul : fichier normal ou archive zip. */
    private fun document(uriDocument: Uri, sortie: MutableList<EntreeExport>) {
        // A plain document picked alone is not filtered through AiguillageImport.retenu and is
        // flagged direct = true. If lireBorne rejects it as oversized, the chain ends in the same
        // IOException as a failed open, so the whole import stops.
        val nom = nom(uriDocument)
        // The extension test ignores case, so a name like "Export.ZIP" is unpacked too; a corrupt
        // archive picked alone is fatal, unlike one found inside a folder.
        if (nom.lowercase().endsWith(".zip")) {
            try {
                resolveur.openInputStream(uriDocument)?.use { zip(it, sortie) }
                    ?: throw IOException("ouverture impossible")
            } catch (e: ZipException) {
                throw ErreurSourceImport("archive illisible : $nom (${e.message})")
            }
        } else {
            // L'entrée prend le nom affiché, normalisé comme tous les chemins,
            // pas l'URI opaque.
            resolveur.openInputStream(uriDocument)?.use { lireBorne(it) }
                ?.let { ajouter(sortie, EntreeExport(SourcesImport.nomNormal(nom), it, direct = true)) }
                ?: throw IOException("ouverture impossible")
        }
    }

    /**
     * Parcourt récursivement l'arbre du dossier : une interrogation par sous-dossier.
     */
    private fun parcourir(
        arbre: Uri,
        parent: String,
        chemin: String,
        sortie: MutableList<EntreeExport>,
        ignores: MutableList<String>,
    ) {
        // Children of parent inside the granted tree; on the first call parent is the tree's root
        // id and chemin is empty.
        val enfants = DocumentsContract.buildChildDocumentsUriUsingTree(arbre, parent)
        val col = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        // (id, nom, estDossier), triés par nom : le parcours est déterministe.
        val entrees = ArrayList<Triple<String, String, Boolean>>()
        // A null cursor makes the folder look empty; a null display name becomes an empty string,
        // and only the directory MIME type marks a subfolder.
        resolveur.query(enfants, col, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                entrees.add(
                    Triple(
                        c.getString(0),
                        c.getString(1) ?: "",
                        c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                    )
                )
            }
        }
        for ((id, nom, estDossier) in entrees.sortedBy { it.second }) {
            // Path relative to the tree root: chemin "a" with nom "b.json" gives "a/b.json"; at
            // the root it is just the name.
            val relatif = if (chemin.isEmpty()) nom else "$chemin/$nom"
            if (estDossier) {
                // A subfolder's files are added at the point where the subfolder falls in name
                // order.
                parcourir(arbre, id, relatif, sortie, ignores)
                continue
            }
            val uriDoc = DocumentsContract.buildDocumentUriUsingTree(arbre, id)
            try {
                if (nom.lowercase().endsWith(".zip")) {
                    // Entries of an archive keep their own inner paths, without the folder path of
                    // the archive; a null stream just skips the file.
                    resolveur.openInputStream(uriDoc)?.use { zip(it, sortie) } ?: continue
                } else {
                    // AiguillageImport.retenu receives the normalised path relative to the tree
                    // root, not only the file name.
                    val retenu = SourcesImport.nomNormal(relatif)
                    if (AiguillageImport.retenu(retenu, direct = false)) {
                        // A null stream or an oversized file is skipped here without any error or
                        // note in ignores.
                        resolveur.openInputStream(uriDoc)?.use { lireBorne(it) }
                            ?.let { ajouter(sortie, EntreeExport(retenu, it, direct = false)) }
                    }
                }
            } catch (e: ZipException) {
                // Un fichier illisible nuit à lui seul, jamais à son dossier.
                ignores.add(relatif) // archive corrompue
            }
        }
    }

    /** Parcourt une archive zip en streaming, entrée par entrée, rien sur le disque. */
    private fun zip(flux: InputStream, sortie: MutableList<EntreeExport>) {
        ZipInputStream(flux).use { zin ->
            var entree = zin.nextEntry
            // Directory entries are skipped; nextEntry returns null once the archive is exhausted.
            while (entree != null) {
                if (!entree.isDirectory) {
                    val nom = SourcesImport.nomNormal(entree.name)
                    if (AiguillageImport.retenu(nom, direct = false)) {
                        // Reads from zin stop at the end of the current entry, so the 64 Mio limit
                        // applies to each decompressed entry.
                        lireBorne(zin)?.let { ajouter(sortie, EntreeExport(nom, it, direct = false)) }
                    }
                }
                entree = zin.nextEntry
            }
        }
    }

    /**
     * Lecture bornée à la taille max par fichier (64 Mio) : au-delà, renvoie
     * null et l'entrée est ignorée.
     */
    private fun lireBorne(entree: InputStream): ByteArray? {
        val sortie = ByteArrayOutputStream()
        val buf = ByteArray(16_384)
        while (true) {
            // Each pass appends at most 16384 bytes, so a stream can buffer up to that much beyond
            // 64 Mio before the check rejects it.
            val lu = entree.read(buf)
            if (lu < 0) break
            sortie.write(buf, 0, lu)
            // > (pas >=) : pile 64 Mio passe.
            if (sortie.size() > 67_108_864L) return null
        }
        return sortie.toByteArray()
    }

    /** Ajoute une entrée en vérifiant les bornes en nombre de fichiers et en octets cumulés. */
    private fun ajouter(sortie: MutableList<EntreeExport>, entree: EntreeExport) {
        // Both counters grow before the checks, so the 5001st entry, or the one that pushes the
        // total past 512 Mio, throws without being added and ends the whole lire call.
        octetsLus += entree.octets.size
        lus++
        if (lus > 5000) {
            throw ErreurSourceImport("trop de fichiers retenus (plus de 5000)")
        }
        if (octetsLus > TOTAL_MAX) {
            throw ErreurSourceImport("export trop gros (plus de 512 Mo de fichiers de titres)")
        }
        sortie.add(entree)
    }

    private companion object {
        /** Total décompressé accepté pour l'ensemble des sources : 512 Mio. */
        const val TOTAL_MAX = 512L * 1024 * 1024
    }
}
