package fr.talraria.acemymusic.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import fr.talraria.acemymusic.coeur.ExportListe
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.ListePerso
import java.io.File

/**
 * Exporte [liste] en [format] : matérialise le fichier de playlist dans le cache, puis propose de
 * le partager via le sélecteur d'applications. Retourne, en M3U, le nombre de pistes sans chemin
 * (0 en XSPF), ou -1 si aucune application n'a pu être ouverte.
 */
internal fun exporterListe(
    contexte: Context,
    liste: ListePerso,
    fiches: List<FicheBiblio>,
    format: FormatListe,
): Int {
    val pistes = ExportListe.pistes(liste, fiches)
    val contenu = if (format == FormatListe.M3U) ExportListe.m3u(liste.nom, pistes)
    else ExportListe.xspf(liste.nom, pistes)

    val dossier = File(contexte.cacheDir, "partage").apply { mkdirs() }
    // Exporting the same list again in the same format overwrites the earlier file.
    val fichier = File(dossier, "${ExportListe.nomFichier(liste.nom)}.${format.extension}")
    fichier.writeText(contenu, Charsets.UTF_8)

    // This authority must match a FileProvider declaration covering the cache "partage" folder, or
    // this call throws.
    val uri = FileProvider.getUriForFile(contexte, "${contexte.packageName}.fichiers", fichier)
    val envoi = Intent(Intent.ACTION_SEND).apply {
        type = format.mime
        putExtra(Intent.EXTRA_SUBJECT, liste.nom)
        putExtra(Intent.EXTRA_STREAM, uri)
        // L'URI est fournie à la fois dans le clip et dans l'extra STREAM.
        clipData = ClipData.newRawUri(fichier.name, uri)
        // Read grants reach only the URIs in the intent's data and clip, not those in extras,
        // which is why the clip is filled as well as EXTRA_STREAM.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    return try {
        contexte.startActivity(
            Intent.createChooser(envoi, "Exporter « ${liste.nom} »")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        // A non-zero count is returned only once the chooser has started; in XSPF, tracks without
        // a path are not counted.
        if (format == FormatListe.M3U) pistes.count { it.chemin == null } else 0
    } catch (_: ActivityNotFoundException) {
        -1
    }
}
