package fr.talraria.acemymusic.coeur

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Attribution du **pays** à chaque artiste, d'après MusicBrainz. On sépare ici le
 * **quoi interroger** du **comment** (la requête elle-même se fait ailleurs).
 *
 * Deux requêtes possibles :
 *
 *  1. si l'artiste a un {@link IdentifiantsMusicBrainz identifiant MusicBrainz}, sa fiche
 *     ({@link urlArtiste}) ;
 *  2. sinon, la recherche par nom ({@link urlRecherche}), avec deux gardes : un
 *     {@code score} suffisant (sans quoi un homonyme au hasard donnerait un pays faux)
 *     et un nom normalisé identique.
 */
object PaysArtistes {

 /** Score MusicBrainz en dessous duquel un homonyme n'est pas retenu. */
 private const val SCORE_MIN = 95

 private const val URL_MB = "https://musicbrainz.org/ws/2/"
 private val json = Json { ignoreUnknownKeys = true }

 /**
  * La clé de cache d'un artiste : le nom normalisé des co-artistes retirés, pour qu'un
  * feat ne change pas la clé.
  */
 fun cle(artiste: String): String = ListesThematiques.normaliser(principal(artiste))

 /** Le premier co-artiste. */
 fun principal(artiste: String): String =
  artiste.split(Regex("\\s+(feat\\.?|ft\\.?|featuring|&|x|vs\\.?)\\s+|,|/|;", RegexOption.IGNORE_CASE))
   .first()
   .trim()

 /** La fiche à viser quand on a l'MBID. Nul si l'identifiant n'en est pas un (garde). */
 fun urlArtiste(mbid: String): String? =
  if (IdentifiantsMusicBrainz.mbid(mbid) == null) null
  else "${URL_MB}artist/$mbid?fmt=json"

 /** La recherche par nom, quand il n'y a pas de fiche à viser. */
 fun urlRecherche(nom: String): String =
  "${URL_MB}artist/?query=" +
   URLEncoder.encode("artist:\"${nom.replace("\"", "")}\"", "UTF-8") +
   "&limit=3&fmt=json"

 /** Le pays (code ISO 3166-1 alpha-2) d'une fiche : le code d'abord, sinon celui de sa
  * zone ({@code area}). */
 private fun pays(a: JsonObject): String? {
  a["country"]?.jsonPrimitive?.contentOrNull
   ?.takeIf { it.length == 2 }
   ?.let { return it }
  // jsonObject and jsonArray throw on a value of another type, such as a null area, and that
  // counts as no country.
  return runCatching {
   a["area"]?.jsonObject?.get("iso-3166-1-codes")?.jsonArray?.firstOrNull()?.jsonPrimitive?.contentOrNull
  }.getOrNull()
 }

 /** Le pays d'une fiche consultée **par MBID**. Vide = inconnu, nul = illisible : un
  * échec ne s'enregistre jamais comme "inconnu". */
 fun lireArtiste(texte: String?): String? = try {
  // A null text throws here and ends as null, like a parse failure, so it is never stored as
  // unknown.
  val racine = json.parseToJsonElement(texte!!).jsonObject
  pays(racine) ?: ""
 } catch (e: Throwable) {
  null
 }

 /**
  * Le pays d'un {@code artists[]} de recherche. On prend la première entrée plausible :
  * {@code score} suffisant et nom normalisé identique.
  */
 fun lireRecherche(texte: String?, nom: String): String? = try {
  val artistes = json.parseToJsonElement(texte!!).jsonObject["artists"] as? JsonArray
  if (artistes == null) ""
  else {
   val cherche = ListesThematiques.normaliser(nom)
   // Keeps the response order. An entry that is not an object throws and makes the whole result
   // null.
   val meilleur = artistes.map { it.jsonObject }.firstOrNull { a ->
     val score = a["score"]?.jsonPrimitive?.intOrNull ?: 0
     // A missing or non-integer score counts as 0 and is rejected.
     score >= SCORE_MIN &&
      ListesThematiques.normaliser(
       a["name"]?.jsonPrimitive?.contentOrNull ?: ""
      ) == cherche
    }
   // No plausible entry, or one without a country, gives unknown (empty), not unreadable.
   if (meilleur != null) pays(meilleur) ?: "" else ""
  }
 } catch (e: Throwable) {
  null
 }

 /**
  * Les artistes dont le pays reste **à interroger** : distincts et **pas encore en cache**.
  * Un artiste est listé **une seule fois même s'il a mille morceaux**, avec un MBID dès
  * qu'un de ses morceaux en a un.
  *
  * @param mbids l'identifiant MusicBrainz d'un morceau identifié, ou nul
  */
 fun aChercher(
  fiches: List<FicheBiblio>,
  mbids: (Long) -> String?,
  connus: Map<String, String>
 ): List<AChercher> {
  val reclames = mutableMapOf<String, AChercher>()
  for (f in fiches) {
   val nom = principal(f.identite.first)
   val cle = ListesThematiques.normaliser(nom)
   // An empty key (a name that normalises to nothing) is never queried, and a key already in the
   // map is skipped even if its country is empty.
   if (cle.isEmpty() || cle in connus) continue
   val mbid = mbids(f.id)
   val deja = reclames[cle]
   // Une entrée sans MBID cède la place à une avec : c'est l'entrée qui sera visée
   if (deja == null || (deja.mbid == null && mbid != null))
    // Keeps the first MBID seen for this key, with the name of the fiche that brought it. For
    // example, fiches without, with, then without an MBID give one entry with the second fiche's
    // name and MBID.
    reclames[cle] = AChercher(cle, nom, mbid ?: deja?.mbid)
  }
  return reclames.values.toList()
 }

 /** Un artiste réclamé par {@link aChercher}. {@code mbid} nul : viser la recherche par nom. */
 data class AChercher(val cle: String, val nom: String, val mbid: String?)
}
