package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Suivi des changements de clé audio : alias d'une ancienne clé vers la nouvelle,
 * date de chaque alias et clés dont la réécriture reste à finir.
 *
 * Fonctions pures : elles prennent et rendent de nouvelles valeurs.
 */
object SuiviClesAudio {

    /**
     * Indique si le passage de [avant] à [apres] doit être suivi : deux clés « a: »
     * distinctes, ou une clé « f: » comme destination pendant une [migration].
     */
    fun aSuivre(avant: String?, apres: String?, migration: Boolean = false): Boolean =
        !avant.isNullOrEmpty() &&
            !apres.isNullOrEmpty() &&
            avant != apres &&
            avant.startsWith("a:") &&
            (apres.startsWith("a:") || (migration && apres.startsWith("f:")))

    /**
     * État du suivi, encodé en JSON : alias ancienne clé -> nouvelle clé, date de chaque
     * alias et clés encore en cours.
     */
    @Serializable
    data class ClesSuivies(
        val alias: Map<String, String> = emptyMap(),
        val le: Map<String, Long> = emptyMap(),
        val enCours: List<String> = emptyList(),
    )

    /** Durée de conservation d'un alias, en secondes (90 jours). */
    const val DUREE_ALIAS_S: Long = 90L * 86_400L

    /**
     * Unknown fields in stored text are ignored instead of failing the decode, and empty default
     * fields are not written.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    /** Enregistre le passage de [avant] à [apres] à l'instant [maintenant]. */
    fun suivre(s: ClesSuivies, avant: String, apres: String, maintenant: Long): ClesSuivies {
        // An unchanged key records nothing. A cycle collapses: after A->B, a later B->A leaves
        // only {B:A}, because A would point to itself and is dropped, so no alias ever loops.
        if (avant == apres) return s
        // Si A->B est suivi de B->C, A pointe directement vers C.
        val alias = s.alias
            .mapValues { (_, vise) -> if (vise == avant) apres else vise }
            .filterNot { (origine, vise) -> origine == vise || origine == apres }
            .plus(avant to apres)
        // Dates are kept only for surviving aliases, and the date for avant is reset to now.
        val le = s.le.filterKeys { it in alias }.plus(avant to maintenant)
        // Keys whose alias was dropped leave the pending list, and distinct stops a key tracked
        // twice from appearing twice.
        val enCours = (s.enCours.filter { it in alias } + avant).distinct()
        return ClesSuivies(alias, le, enCours)
    }

    /** Retire [avant] des clés en cours. */
    fun fini(s: ClesSuivies, avant: String): ClesSuivies =
        if (avant in s.enCours) s.copy(enCours = s.enCours - avant) else s

    /** Les paires (ancienne clé, nouvelle clé) encore en cours. */
    fun aFinir(s: ClesSuivies): List<Pair<String, String>> =
        s.enCours.mapNotNull { origine ->
            s.alias[origine]?.let { origine to it }
        }

    /** La clé à laquelle [cle] est actuellement rattachée, ou elle-même s'il n'y a pas d'alias. */
    fun actuelle(s: ClesSuivies, cle: String?): String? =
        cle?.let { s.alias[it] ?: it }

    /** Supprime les alias trop vieux : leur ancienne clé redevient une identité normale. */
    fun expirer(s: ClesSuivies, maintenant: Long): ClesSuivies {
        // An alias with no date counts as age zero, so it never expires.
        val gardees = s.alias.keys.filter { origine ->
            val age = maintenant - (s.le[origine] ?: maintenant)
            // The limit is inclusive: an alias exactly 7,776,000 s old is still kept.
            age <= DUREE_ALIAS_S
        }.toSet()
        // When nothing expires, the same instance is returned.
        if (gardees.size == s.alias.size) return s
        return ClesSuivies(
            alias = s.alias.filterKeys { it in gardees },
            le = s.le.filterKeys { it in gardees },
            enCours = s.enCours.filter { it in gardees },
        )
    }

    fun encoder(s: ClesSuivies): String = json.encodeToString(ClesSuivies.serializer(), s)

    /** Jamais de plantage sur une donnée absente ou corrompue : on repart d'un suivi vide. */
    fun decoder(texte: String?): ClesSuivies =
        texte?.let { runCatching { json.decodeFromString(ClesSuivies.serializer(), it) }.getOrNull() }
            ?: ClesSuivies()

    /**
     * Réécrit une map indexée par clé. Avec [garderAvant], l'entrée de l'ancienne clé
     * est conservée à côté de la nouvelle.
     */
    fun <V> cles(m: Map<String, V>, avant: String, apres: String, garderAvant: Boolean = false): Map<String, V> {
        // A null value is handled like a missing key, and the map comes back unchanged.
        val v = m[avant] ?: return m
        val sans = if (garderAvant) m else m - avant
        // Ne pas écraser une entrée déjà présente sur la nouvelle clé.
        return if (m.containsKey(apres)) sans else sans + (apres to v)
    }

    /** Même chose pour les listes de clés. */
    fun valeurs(l: List<String>, avant: String, apres: String): List<String> {
        if (avant !in l) return l
        // distinct merges avant into an apres already in the list.
        return l.map { if (it == avant) apres else it }.distinct()
    }

    /** Réécrit les clés des empreintes en gardant l'entrée de l'ancienne clé. */
    fun empreintes(s: StockEmpreintes, avant: String, apres: String): StockEmpreintes {
        val nouveau = cles(s.cles, avant, apres, garderAvant = true)
        // The identity check works because cles returns its input itself when it changes nothing.
        return if (nouveau === s.cles) s else s.copy(cles = nouveau)
    }

    /** Réécrit la clé des fichiers repris rattachés à l'ancienne clé. */
    fun reprise(e: EcouteLocale, avant: String, apres: String): EcouteLocale {
        if (e.fichiers.none { it.cle == avant }) return e
        return e.copy(fichiers = e.fichiers.map { fichier ->
            if (fichier.cle == avant) fichier.copy(cle = apres) else fichier
        })
    }
}
