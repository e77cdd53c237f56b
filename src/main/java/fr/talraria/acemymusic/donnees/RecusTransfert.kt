/*
 * Keeps a JSON journal of received transfer records in app storage: noter reads the list through
 * tous, removes any entry with the same sha256 and nom, appends the new one, keeps the newest MAX
 * and rewrites through a temporary file. de searches the same list from its newest end.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Mémorise les fichiers reçus par transfert, dans un journal JSON borné à [MAX] entrées. */
class RecusTransfert(context: Context) {
    private val fichier = File(context.filesDir, "transfert-recus.json")

    @Synchronized
    fun tous(): List<RecuTransfert> = runCatching {
        val tableau = JSONArray(fichier.readText())
        (0 until tableau.length()).map { i ->
            val element = tableau.getJSONObject(i)
            RecuTransfert(
                sha256 = element.getString("sha256"),
                nom = element.getString("nom"),
                nomPc = element.optString("nomPc"),
                pc = element.optString("pc"),
                le = element.optLong("le")
            )
        }
    }.getOrDefault(emptyList())

    @Synchronized
    fun noter(r: RecuTransfert) {
        // Un seul enregistrement par couple (contenu, nom de fichier).
        val aEcrire = (tous().filterNot { it.sha256 == r.sha256 && it.nom == r.nom } + r)
            .takeLast(MAX)
        runCatching {
            val temp = File(fichier.path + ".tmp")
            temp.writeText(JSONArray(aEcrire.map {
                JSONObject().put("sha256", it.sha256).put("nom", it.nom).put("nomPc", it.nomPc)
                    .put("pc", it.pc).put("le", it.le)
            }).toString())
            temp.renameTo(fichier)
        }
    }

    fun de(sha256: String?, nom: String): RecuTransfert? = tous().lastOrNull {
        // When sha256 is given, nom is not compared.
        if (sha256 != null) it.sha256.equals(sha256, ignoreCase = true) else it.nom.equals(nom, ignoreCase = true)
    }

    private companion object {
        const val MAX = 2000
    }
}
