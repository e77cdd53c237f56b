// Stand-in, not the app's code: the contract between the stand-in server (ServeurFactice) and each outside service
// that it answers for the app under Robolectric (see README, "Stand-ins").
package stubs

import java.net.URLDecoder

/** One request as the stand-in server received it (the tunnel keeps the app's TLS and host name end to end). */
class Requete(
    val methode: String,
    /** the Host header, without its port */
    val hote: String,
    /** the raw path, still percent-encoded ([cheminDecode] decodes it) */
    val chemin: String,
    /** the raw query string, or null */
    val requete: String?,
    val entetes: Map<String, List<String>>,
    val corps: ByteArray,
) {
    /** the decoded query parameters */
    val params: Map<String, List<String>> by lazy { decoder(requete) }

    /** [chemin] with its %xx decoded (a "+" stays a "+") */
    val cheminDecode: String by lazy { URLDecoder.decode(chemin.replace("+", "%2B"), "UTF-8") }

    fun param(nom: String): String? = params[nom]?.firstOrNull()

    fun entete(nom: String): String? = entetes.entries.firstOrNull { it.key.equals(nom, ignoreCase = true) }?.value?.firstOrNull()

    fun corpsTexte(): String = corps.toString(Charsets.UTF_8)

    /** the body of an application/x-www-form-urlencoded POST */
    val formulaire: Map<String, List<String>> by lazy { decoder(corpsTexte()) }

    private fun decoder(texte: String?): Map<String, List<String>> =
        texte.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            val i = it.indexOf('=')
            val cle = if (i < 0) it else it.substring(0, i)
            val valeur = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(cle, "UTF-8") to URLDecoder.decode(valeur, "UTF-8")
        }.groupBy({ it.first }, { it.second })
}

/** One answer. The server handles HEAD (headers only) and Range (206) for every 200 answer. */
class Reponse(
    val code: Int,
    val corps: ByteArray = ByteArray(0),
    val type: String = "application/json; charset=utf-8",
    val entetes: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(texte: String, code: Int = 200) = Reponse(code, texte.toByteArray())
        fun texte(texte: String, type: String = "text/plain; charset=utf-8", code: Int = 200) = Reponse(code, texte.toByteArray(), type)
        fun introuvable() = Reponse(404, """{"error":"Not Found"}""".toByteArray())
    }
}

/** An outside service: the host names it answers for (a leading "*." matches any sub-domain) and its answers. */
interface ServiceFactice {
    /**
     * Every name it answers for, those its replies put in links (image hosts, ...) included: the server's
     * certificate lists them all.
     */
    val hotes: Set<String>

    /** null: 404 */
    fun repondre(r: Requete): Reponse?
}
