package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.Comparaison
import fr.talraria.acemymusic.coeur.DemandesTransfert
import fr.talraria.acemymusic.coeur.ImageTransfert
import fr.talraria.acemymusic.coeur.MusiqueTransfert
import fr.talraria.acemymusic.coeur.PartageAnalyses
import fr.talraria.acemymusic.coeur.TransfertLocal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext

/**
 * Client HTTP du transfert local (cote Android). S'appuie sur OkHttp. Le pair
 * presentant un certificat auto-signe, [EpinglageCertificat] le valide par
 * EMPREINTE et le verificateur d'hote accepte tout : la securite repose sur le
 * certificat epingle. Les noms de champs JSON sont ceux lus par les liseurs de
 * [TransfertLocal].
 *
 * Les operations sont BLOQUANTES (IO) : a appeler hors du fil UI. Les erreurs
 * sont uniformisees en [ErreurTransfert].
 *
 * @param hote l'hote du PC ; @param port son port de transfert ;
 * @param empreinte l'empreinte du certificat du pair (hex) a epingler ;
 * @param cle la cle du pair si deja appaire (null en debut d'appairage).
 */
class ClientTransfert(
    private val hote: String,
    private val port: Int,
    empreinte: String,
    @Volatile var cle: String? = null,
    private val agent: String = "ace-mymusic-android",
    delaiConnexionS: Long = 5,
) {
    /** Resultat d'un appairage : identites de l'appareil et du PC. */
    data class Appaire(val appareil: String, val cle: String, val pc: String)

    private val epinglage = EpinglageCertificat(empreinte.lowercase())
    /** Client HTTP expose, avec l'epinglage du certificat du pair. */
    val client: OkHttpClient = OkHttpClient.Builder()
        .sslSocketFactory(
            SSLContext.getInstance("TLS").apply {
                init(null, arrayOf(epinglage), SecureRandom())
            }.socketFactory, epinglage,
        )
        .hostnameVerifier { _, _ -> true } // certificat epingle, pas l'hote
        .connectTimeout(delaiConnexionS, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS) // borne "lecture inactive"
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    private val typeJson = "application/json".toMediaType()
    private val json = Json { ignoreUnknownKeys = true }

    /** URL d'un chemin de l'API, avec d'eventuels parametres ("?a=1"). */
    private fun url(chemin: String): HttpUrl {
        val b = HttpUrl.Builder().scheme("https").host(hote).port(port)
        val parties = chemin.trimStart('/').split('?', limit = 2)
        b.addPathSegments(parties[0])
        parties.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let(b::query)
        return b.build()
    }

    /** Une requete prete a l'emploi (URL + agent + autorisation si la cle est la). */
    private fun requete(chemin: String): Request.Builder =
        Request.Builder().url(url(chemin)).header("User-Agent", agent).also { rq ->
            cle?.let { rq.header("Authorization", "Bearer $it") }
        }

    /**
     * Execute une requete ; une reponse >= 400 devient une [ErreurTransfert]
     * servant de CONTROLE D'ERREUR (repli sur une API plus ancienne par 404/405,
     * reprise par 409, ...). Le code d'erreur du pair est lu dans le corps JSON
     * de la reponse.
     */
    private fun executer(r: Request): Response {
        val reponse = try {
            client.newCall(r).execute()
        } catch (e: IOException) {
            throw ErreurTransfert(0, e.javaClass.simpleName)
        }
        if (reponse.code >= 400) {
            val corps = reponse.use { runCatching { it.body?.string() }.getOrNull() }
            val objet = corps?.let {
                runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull()
            }
            throw ErreurTransfert(
                reponse.code,
                objet?.champ("erreur"),
                reponse.header("Retry-After")?.trim()?.toLongOrNull(),
                // Octets deja recus par le pair : sert a reprendre la ou il en etait.
                (objet?.get("recu") as? JsonPrimitive)?.longOrNull,
            )
        }
        return reponse
    }

    /** Couple statut + corps texte d'une requete ([executer] y ajoute le controle). */
    private fun texte(r: Request): Pair<Int, String> =
        executer(r).use { it.code to (it.body?.string().orEmpty()) }

    /** Parse un corps JSON ; une reponse illisible devient une ErreurTransfert.
        Lecture tolerante : les champs inconnus sont ignores. */
    private fun objet(t: String): JsonObject =
        runCatching { json.parseToJsonElement(t).jsonObject }
            .getOrElse { throw ErreurTransfert(502, "reponse_illisible") }

    private fun JsonObject.champ(k: String): String? = (this[k] as? JsonPrimitive)?.content

    /**
     * Appaire avec le pair : echange le jeton de jumelage contre la cle durable,
     * retenue ensuite pour les requetes suivantes.
     */
    fun appairer(jeton: String, nom: String): Appaire {
        val corps = objet(texte(requete("/v1/appairer")
            .post(buildJsonObject {
                put("jeton", jeton)
                put("nom", nom.take(80))
                put("plateforme", "android")
            }.toString().toRequestBody(typeJson))
            .build()).second)
        val app = Appaire(corps.champ("appareil").orEmpty(), corps.champ("cle").orEmpty(),
            corps.champ("pc").orEmpty())
        if (!app.cle.matches(Regex("[0-9a-f]{32,128}"))) {
            throw ErreurTransfert(502, "reponse_illisible")
        }
        cle = app.cle
        return app
    }

    /** Identite du pair (champ "pc" de /v1/moi). */
    fun moi(): String =
        objet(texte(requete("/v1/moi").get().build()).second).champ("pc").orEmpty()

    /** /v1/moi BRUT (JSON). */
    fun moiTexte(): String =
        texte(requete("/v1/moi").get().build()).second

    /** Envoie une demande ; renvoie le champ "demande" de la reponse, ou null. */
    fun obtenir(corps: String): String? =
        objet(texte(requete("/v1/obtenir").post(corps.toRequestBody(typeJson)).build())
            .second).champ("demande")

    /** Etat des demandes /v1/obtenir (JSON brut). */
    fun etatsObtenir(): String = texte(requete("/v1/obtenir").get().build()).second

    /** Envoie des validations ; null si le pair ne connait pas cette route (404/405). */
    fun validations(corps: String): String? = try {
        texte(requete("/v1/validations").post(corps.toRequestBody(typeJson)).build()).second
    } catch (t: ErreurTransfert) {
        if (t.code != 404 && t.code != 405) throw t // ancien pair
        null
    }

    /** Revoque la cle sur le PC. */
    fun revoquer() {
        executer(requete("/v1/appairage").delete().build()).close()
    }

    /** Catalogue de la bibliotheque : (musiques, catalogue complet ?). */
    fun musiques(): Pair<List<MusiqueTransfert>, Boolean> =
        TransfertLocal.lireMusiques(texte(requete("/v1/musiques").get().build()).second)
            ?: throw ErreurTransfert(502, "reponse_illisible")

    /** Compare l'inventaire local (20 000 morceaux au plus) avec celui du PC. */
    fun musiquesAppareil(morceaux: List<MusiqueTransfert>): Comparaison {
        val corps = buildJsonObject {
            put("musiques", buildJsonArray {
                morceaux.take(20_000).forEach { m -> add(buildJsonObject {
                    put("id", m.id)
                    put("cle", m.cle)
                    put("nom", m.nom)
                    put("taille", m.taille)
                    m.duree?.let { put("duree", it) }
                    m.sha256?.let { put("sha256", it) }
                    put("modifie", m.modifie)
                }) }
            })
        }.toString()
        return TransfertLocal.lireComparaison(
            texte(requete("/v1/musiques-appareil").put(corps.toRequestBody(typeJson)).build()).second,
        ) ?: throw ErreurTransfert(502, "reponse_illisible")
    }

    /** File des demandes du PC. */
    fun demandes(): DemandesTransfert =
        TransfertLocal.lireDemandes(texte(requete("/v1/demandes").get().build()).second)
            ?: throw ErreurTransfert(502, "reponse_illisible")

    /**
     * Echange les analyses avec le PC. Une reponse 404/405 = PC pas encore a
     * cette version -> null (on garde les analyses locales) ; toute autre erreur
     * remonte.
     */
    fun analyses(fiches: List<PartageAnalyses.Fiche>,
                 demande: List<String>): List<PartageAnalyses.Fiche>? {
        val corps = PartageAnalyses.corpsEchange(fiches, demande)
        return try {
            PartageAnalyses.lireFiches(
                texte(requete("/v1/analyses")
                    .post(corps.toRequestBody(typeJson)).build()).second)
        } catch (t: ErreurTransfert) {
            if (t.code != 404 && t.code != 405) throw t
            null // PC pas encore a cette version
        }
    }

    /** Accuse de reception d'une piece deja enregistree localement. */
    fun recu(type: String, id: String, sha256: String) {
        executer(requete("/v1/recu").post(buildJsonObject {
            put("type", type); put("id", id); put("sha256", sha256)
        }.toString().toRequestBody(typeJson)).build()).close()
    }

    /**
     * Telecharge une piece dans [part], REPRISE possible : s'il existe, sa taille
     * est l'endroit de reprise (envoyee en "Range"). A la fin, le SHA-256 du
     * fichier est compare a [attendu] (ou a l'en-tete "X-Sha256" du pair) ; s'il
     * differe, le fichier est jete et une erreur remonte. [progression] recoit
     * (recu, total). [annule] est lu a chaque tampon : true leve une annulation,
     * laissant le partiel pour une prochaine reprise.
     * Renvoie le SHA-256 du fichier recu.
     */
    fun telecharger(id: String, part: File, attendu: String?,
                    progression: (Long, Long) -> Unit = { _, _ -> },
                    annule: () -> Boolean = { false }): String {
        part.parentFile?.mkdirs()
        var offset = if (part.isFile) part.length() else 0L

        val b = requete("/v1/fichier/$id").get()
        if (offset > 0) b.header("Range", "bytes=$offset-")
        val reponse = try {
            executer(b.build())
        } catch (t: ErreurTransfert) {
            // Partiel inexploitable (416) : s'il est en fait complet on garde son
            // hash, sinon on repart de zero.
            if (t.code != 416) throw t
            val hash = sha256(part)
            if (attendu != null && hash == attendu) return hash // en fait complet
            part.delete()
            return telecharger(id, part, attendu, progression, annule)
        }
        return reponse.use { rs ->
            if (rs.code == 200) offset = 0L // pas de reprise cote pair : on part de zero
            val total = offset + (rs.body?.contentLength()?.takeIf { it >= 0L } ?: 0L)
            val hashAttendu = attendu ?: rs.header("X-Sha256")
            RandomAccessFile(part, "rw").use { f ->
                f.setLength(offset) // tronque a la reprise (efface un eventuel reliquat)
                f.seek(offset)
                val source = rs.body?.byteStream() ?: throw ErreurTransfert(502, "corps")
                val buf = ByteArray(256 * 1024)
                var fait = offset
                while (true) {
                    if (annule()) throw ErreurTransfert(-1, "annule")
                    val lu = try {
                        source.read(buf)
                    } catch (e: IOException) {
                        // Coupure reseau en cours de lecture : erreur de transfert
                        // (reprise au prochain passage), jamais un crash.
                        throw ErreurTransfert(0, e.javaClass.simpleName)
                    }
                    if (lu < 0) break
                    f.write(buf, 0, lu)
                    fait += lu
                    progression(fait, total)
                }
            }
            val recu = sha256(part)
            if (hashAttendu != null && recu != hashAttendu) {
                part.delete() // hash different : on ne reprend pas ce partiel
                throw ErreurTransfert(422, "sha256_different")
            }
            recu
        }
    }

    /**
     * Envoie un fichier au PC, REPRISE incluse. ENVOI EN MORCEAUX : chaque
     * requete emporte au plus [morceauMax] octets ; le pair accumule et indique
     * ce qu'il a recu. [ouvrir] donne un flux depuis le debut du fichier (il est
     * rouvert pour chaque morceau). [annule] : s'il renvoie true l'envoi s'arrete.
     * Renvoie le nom enregistre sur le PC, ou null si deja present (rien envoye).
     */
    fun envoyer(
        nom: String, taille: Long, sha256: String, cleSouple: String,
        ouvrir: () -> InputStream,
        progression: (Long, Long) -> Unit = { _, _ -> },
        annule: () -> Boolean = { false },
        morceauMax: Int = 8 * 1024 * 1024,
    ): String? {
        val (statut, texteReponse) = texte(requete("/v1/envois").post(buildJsonObject {
            put("nom", nom); put("taille", taille)
            put("sha256", sha256); put("cleSouple", cleSouple)
        }.toString().toRequestBody(typeJson)).build())
        val reponse = objet(texteReponse)
        if (statut == 200 && reponse.champ("statut") == "deja_present") return null
        val id = reponse.champ("envoi")
            ?.takeIf { it.matches(Regex("[0-9]{6,16}")) }
            ?: throw ErreurTransfert(502, "reponse_illisible")
        var recu = (reponse["recu"] as? JsonPrimitive)?.longOrNull ?: 0L
        var conflits = 0
        try {
        while (true) {
            if (annule()) throw ErreurTransfert(-1, "annule")
            if (recu >= taille && taille > 0) break // tout envoye sans statut final (garde anti-boucle)
            val fin = minOf(taille, recu + morceauMax) - 1 // fin incluse (Content-Range)
            val octets = ouvrir().use { flux ->
                sauter(flux, recu)
                lire(flux, (fin - recu + 1).toInt())
            }
            try {
                val r = objet(texte(requete("/v1/envois/$id")
                    .put(octets.toRequestBody("application/octet-stream".toMediaType()))
                    .header("Content-Range",
                        TransfertLocal.contentRange(recu..fin, taille))
                    .build()).second)
                if (r.champ("statut") == "termine") {
                    progression(taille, taille)
                    return r.champ("nom") ?: nom
                }
                recu = (r["recu"] as? JsonPrimitive)?.longOrNull ?: (fin + 1)
                progression(recu, taille)
            } catch (t: ErreurTransfert) {
                // 409 : on reprend la ou le pair en est (5 fois au plus) ;
                // au-dela ou autre erreur : l'erreur remonte.
                if (t.code != 409 || ++conflits > 5) throw t
                recu = t.recu ?: (objet(texte(requete("/v1/envois/$id").get().build())
                    .second)["recu"] as? JsonPrimitive)?.longOrNull ?: 0L
            }
        }
        } catch (t: ErreurTransfert) {
            // Nettoyage BEST EFFORT de l'envoi partiel cote pair ; l'erreur
            // d'origine remonte dans tous les cas.
            if (t.code == -1 || t.code == 422) runCatching { abandonner(id) }
            throw t
        }
        throw ErreurTransfert(502, "fin_sans_statut")
    }

    /** Jette un envoi partiel cote pair. */
    fun abandonner(envoi: String) {
        executer(requete("/v1/envois/$envoi").delete().build()).close()
    }

    /** Images connues du PC. */
    fun images(cache: Boolean): List<ImageTransfert> =
        TransfertLocal.lireImages(
            texte(requete("/v1/images" + (if (cache) "?cache=1" else "")).get().build()).second)
            ?: throw ErreurTransfert(502, "reponse_illisible")

    /** Octets d'une image servie par le PC, verifies avant d'etre rendus. */
    fun image(id: String, sha256: String?): ByteArray = executer(
        requete("/v1/image/$id").get().build()
    ).use { r ->
        // Lecture bornee au plafond (5 Mo + 1) AVANT tout decodage : un pair
        // servant une image enorme ne peut pas remplir la memoire.
        val six = r.body?.byteStream()?.let { lireMax(it, 5 * 1024 * 1024 + 1) } ?: ByteArray(0)
        val erreur = TransfertLocal.refusImage(six, sha256 ?: r.header("X-Sha256"))
        if (erreur != null) throw ErreurTransfert(422, erreur)
        six
    }

    /**
     * Envoie une image au PC : pour la source "cache", avec son [url] ; sinon
     * avec ses metadonnees (artiste, titre, duree). [confirmer] = true confirme
     * un envoi. Renvoie le statut renvoye par le PC.
     */
    fun envoyerImage(
        octets: ByteArray, source: String, artiste: String = "", titre: String = "",
        le: Long? = null, url: String? = null, confirmer: Boolean = false,
    ): String {
        val corps = buildJsonObject {
            put("source", source)
            if (source == "cache") {
                put("url", url)
            } else {
                put("artiste", artiste)
                put("titre", titre)
                if (le != null) put("duree", le)
            }
            put("sha256", TransfertLocal.sha256Hex(octets))
            put("contenu", Base64.getEncoder().encodeToString(octets))
            if (confirmer) put("confirmer", true)
        }.toString()
        return objet(texte(requete("/v1/images").post(corps.toRequestBody(typeJson)).build()).second)
            .champ("statut").orEmpty()
    }

    companion object {
        /** SHA-256 (hex) d'un fichier. */
        fun sha256(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { s ->
                val buf = ByteArray(256 * 1024)
                while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) }
            }
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        /** SHA-256 (hex) d'un flux. Le flux est consomme puis ferme. */
        fun sha256(e: InputStream): String {
            val md = MessageDigest.getInstance("SHA-256")
            e.use { s ->
                val buf = ByteArray(256 * 1024)
                while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) }
            }
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        /** Saute [n] octets d'un flux ([InputStream.skip] peut avancer
            partiellement, par exemple sur un flux reseau). */
        private fun sauter(e: InputStream, n: Long) {
            var restant = n
            while (restant > 0) {
                val s = e.skip(restant)
                if (s <= 0) { if (e.read() < 0) throw ErreurTransfert(0, "fichier_raccourci") else restant-- }
                else restant -= s
            }
        }

        /** Lit exactement [n] octets ; un flux trop court leve une erreur. */
        private fun lire(e: InputStream, n: Int): ByteArray {
            val tampon = ByteArray(n)
            var lu = 0
            while (lu < n) {
                val r = e.read(tampon, lu, n - lu)
                if (r < 0) throw ErreurTransfert(0, "fichier_raccourci")
                lu += r
            }
            return tampon
        }

        /** Lit un flux jusqu'a sa fin ou jusqu'a avoir au moins [max] octets
            (le dernier tampon lu peut depasser un peu [max]). Sert de rempart
            contre un corps trop long. */
        private fun lireMax(e: InputStream, max: Int): ByteArray {
            val sortie = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            while (sortie.size() < max) {
                val n = e.read(buf)
                if (n < 0) break
                sortie.write(buf, 0, n)
            }
            return sortie.toByteArray()
        }
    }
}
