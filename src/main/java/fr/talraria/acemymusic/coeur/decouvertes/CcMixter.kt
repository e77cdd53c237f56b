package fr.talraria.acemymusic.coeur.decouvertes

import java.net.URLEncoder
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Tirage au hasard pour ccMixter. On fait un premier appel `f=count` qui donne le total
 * d'uploads matchant le tag, puis un second appel `f=json&limit=N&offset=aléatoire&sort=date`
 * qui tire un lot dans la tranche demandée.
 */
object CcMixter {
    /** Combien de mixes on tire pour chaque raclage. */
    const val LOT = 30

    const val API = "https://ccmixter.org/api/query"
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    fun urlCompte(tag: String) = "$API?f=count&tags=${enc(tag)}"

    fun urlTirage(tag: String, depart: Int, n: Int = LOT) =
        "$API?f=json&tags=${enc(tag)}&sort=date&limit=$n&offset=$depart"

    /** `count` répond du JSON `[1234]` → 1234. */
    fun compte(texte: String?): Int = texte.orEmpty()
        .trim().removePrefix("[").removeSuffix("]").trim()
        .toIntOrNull() ?: 0

    /**
     * Décalage aléatoire dans `[0, total-n]` : sur les comptes ≤ `n`, retourne 0 (on prend
     * tout). Sinon un tirage uniforme donne à chaque tranche de l'historique la même
     * probabilité d'être tirée.
     */
    fun depart(total: Int, n: Int = LOT, aleas: Random = Random.Default): Int =
        if (total > n) aleas.nextInt(0, total - n + 1) else 0

    /**
     * Only primitives are read here; array-valued fields give null.
     */
    private fun JsonObject.texte(k: String): String? =
        (this[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    fun titres(texte: String?): List<TitreDecouvert> {
        // A body that is not a JSON array gives an empty list.
        val items = runCatching { json.parseToJsonElement(texte.orEmpty()).let { it as? JsonArray } }
            .getOrNull() ?: return emptyList()
        return items.mapNotNull { elem ->
            val o = elem as? JsonObject ?: return@mapNotNull null
            val id = o.texte("upload_id") ?: return@mapNotNull null
            val fichiers = (o["files"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: return@mapNotNull null
            // We keep the first audio file with an https download URL. Uploads without one are
            // dropped, so the later download_url!! cannot fail.
            val fichier = fichiers.firstOrNull { f ->
                val mime = (f["file_format_info"] as? JsonObject)?.texte("mime_type").orEmpty()
                mime.startsWith("audio/") && f.texte("download_url")?.startsWith("https://") == true
            } ?: return@mapNotNull null
            val extra = o["upload_extra"] as? JsonObject
            // Comma-separated user tags are trimmed and emptied entries removed; only the first
            // three become genres.
            val tags = extra?.texte("usertags")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
            val formatInfo = fichier["file_format_info"] as? JsonObject
            TitreDecouvert(
                id = id,
                titre = o.texte("upload_name") ?: return@mapNotNull null,
                artiste = o.texte("user_name").orEmpty(),
                album = null,
                genres = tags.take(3),
                dureeS = formatInfo?.texte("ps")?.let(DogmazicPublic::duree),
                url = fichier.texte("download_url")!!,
                image = null,
                licence = o.texte("license_name") ?: o.texte("license_url"),
                source = SourceDecouverte.CCMIXTER,
            )
        }
    }
}
