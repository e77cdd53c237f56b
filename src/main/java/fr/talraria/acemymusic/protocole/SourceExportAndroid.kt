/*
 * Implements SourceExport over the webradio app's content provider. manifeste parses the manifest
 * JSON from the first column of the first row, ouvrir streams a table or file resource by name,
 * and confirmer sends the manifest hash through a provider call. Every failure surfaces as an
 * IOException.
 */
package fr.talraria.acemymusic.protocole

import android.content.Context
import android.net.Uri

import fr.talraria.acemymusic.coeur.migration.SourceExport
import fr.talraria.contrat.mymusic1.Manifeste
import fr.talraria.contrat.mymusic1.NatureRessource
import fr.talraria.contrat.mymusic1.RessourceExportee

import java.io.IOException
import java.io.InputStream

/**
 * Export de la bibliothèque lu via le ContentProvider de webradio,
 * confirmé par l'appel `confirmer_import`.
 */
class SourceExportAndroid(
    private val contexte: Context,
) : SourceExport {
    private val racine = Uri.parse("content://fr.talraria.aceradios.export")

    private fun uri(vararg segments: String): Uri {
        var u = racine.buildUpon()
        for (s in segments) u = u.appendPath(s)
        return u.build()
    }

    @Throws(IOException::class)
    override fun manifeste(): Manifeste {
        // A null cursor and an empty cursor both fall through to the throw below; use closes the
        // cursor even on the early return.
        contexte.contentResolver
            .query(uri("manifeste"), null, null, null, null)
            ?.use { curseur -> if (curseur.moveToFirst()) return Manifeste.depuisJson(curseur.getString(0)) }
        throw IOException("export de la bibliothèque indisponible (webradio absente ou permission refusée)")
    }

    @Throws(IOException::class)
    override fun ouvrir(ressource: RessourceExportee): InputStream {
        // Any nature other than TABLE is read from the file folder.
        val sousDossier = if (ressource.nature == NatureRessource.TABLE) "table" else "fichier"
        return contexte.contentResolver.openInputStream(uri(sousDossier, ressource.nom))
            ?: throw IOException("ressource illisible : ${ressource.nom}")
    }

    @Throws(IOException::class)
    override fun confirmer(sha256Manifeste: String) {
        // Confirmation par ContentProvider.call(), sans curseur de requête.
        val resultat = contexte.contentResolver.call(racine, "confirmer_import", sha256Manifeste, null)
        // A null bundle or a missing key both count as a refusal, because getBoolean then returns
        // false.
        if (resultat?.getBoolean("confirme") != true) {
            throw IOException("confirmation refusée par webradio")
        }
    }
}
