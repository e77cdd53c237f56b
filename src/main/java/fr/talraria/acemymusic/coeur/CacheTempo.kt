package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Cache de tempo : chemin→sha256 (validé par taille et mtime) et sha256→analyse.
 */
@Serializable
data class CacheTempo(
  val version: Int = VERSION,
  val analyses: Map<String, AnalyseTempo> = emptyMap(),
  val chemins: Map<String, CheminTempo> = emptyMap(),
) {

  /** sha256 déjà calculé pour ce chemin si (taille, mtime) n'a pas changé, sinon null. */
  fun shaDe(chemin: String, taille: Long, mtime: Long): String? =
    chemins[chemin]?.takeIf { it.taille == taille && it.mtime == mtime }?.sha256

  /**
   * Résultat de tempo pour un sha256 donné, seulement s'il vient de l'algorithme « ace-tempo-1 » :
   * une analyse d'une autre méthode est traitée comme absente.
   */
  fun parSha(sha256: String): AnalyseTempo? = analyses[sha256]?.takeIf { it.algo == "ace-tempo-1" }

  /**
   * Null when the file's size or mtime changed, or when the stored analysis comes from another
   * algorithm.
   */
  fun trouver(chemin: String, taille: Long, mtime: Long): AnalyseTempo? =
    shaDe(chemin, taille, mtime)?.let(::parSha)

  /**
   * Mémorise le résultat pour ce fichier. Évince les entrées les plus anciennes JUSQU'À ne plus
   * dépasser [MAX], pour chaque table.
   */
  fun noter(
    chemin: String,
    taille: Long,
    mtime: Long,
    sha256: String,
    bpm: Double?,
    confiance: Double,
    extrait: Pair<Double, Double>,
    le: Long,
  ): CacheTempo {
    // toMutableMap keeps insertion order, so the first entry is the oldest inserted; noting an
    // existing path again keeps its old position.
    val chemins = chemins.toMutableMap().also { it[chemin] = CheminTempo(taille, mtime, sha256) }
    val analyses = analyses.toMutableMap().also {
      it[sha256] = AnalyseTempo(bpm, confiance, "ace-tempo-1", listOf(extrait.first, extrait.second), le)
    }

    while (chemins.size > MAX) {
      val aRetirer = chemins.entries.firstOrNull() ?: break
      chemins.remove(aRetirer.key)
    }

    // The tables are trimmed separately, so a kept path may point to an evicted sha256, and
    // trouver then returns null.
    while (analyses.size > MAX) {
      val aRetirer = analyses.entries.firstOrNull() ?: break
      analyses.remove(aRetirer.key)
    }

    return CacheTempo(VERSION, analyses, chemins)
  }

  /**
   * A null result is stored as bpm null with confidence 0.0, so trouver returns an analysis with a
   * null bpm rather than null.
   */
  fun noter(
    chemin: String,
    taille: Long,
    mtime: Long,
    sha256: String,
    resultat: ResultatTempo?,
    extrait: Pair<Double, Double>,
    le: Long,
  ): CacheTempo = noter(chemin, taille, mtime, sha256, resultat?.bpm, resultat?.confiance ?: 0.0, extrait, le)

  fun ecrire(): String = JSON_CACHE.encodeToString(serializer(), this)

  companion object {
    const val MAX = 20_000
    const val VERSION = 1

    /**
     * Sérialiseur PARTAGÉ par [ecrire] et [lire]. Il ignore les CHAMPS INCONNUS et écrit les
     * valeurs par défaut.
     */
    private val JSON_CACHE = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * JSON → [CacheTempo], tolérant (repli sur vide ou sur les entrées de cache saines).
     *
     * Un texte absent, illisible ou d'une autre [VERSION] donne un cache vide. Sinon, la lecture
     * ENTRÉE PAR ENTRÉE conserve les entrées saines et SAUTE les malformées.
     */
    fun lire(texte: String?): CacheTempo {
      val racine = texte?.let { analyser(it) } as? JsonObject
        ?: return CacheTempo()
      // A missing or different version discards the whole text instead of migrating it.
      if ((racine["version"] as? JsonPrimitive)?.intOrNull != VERSION) return CacheTempo()
      // runCatching drops only the entry that fails to decode; the rest of the table is kept.
      val analyses = buildMap {
        (racine["analyses"] as? JsonObject)?.forEach { (cle, el) ->
          runCatching { put(cle, JSON_CACHE.decodeFromJsonElement(AnalyseTempo.serializer(), el)) }
        }
      }
      val chemins = buildMap {
        (racine["chemins"] as? JsonObject)?.forEach { (cle, el) ->
          runCatching { put(cle, JSON_CACHE.decodeFromJsonElement(CheminTempo.serializer(), el)) }
        }
      }
      return CacheTempo(VERSION, analyses, chemins)
    }
  }
}
