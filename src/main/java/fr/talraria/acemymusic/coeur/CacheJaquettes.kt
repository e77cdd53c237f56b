package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Cache persistant des liens de jaquettes plutôt que des octets d'image.
 * Un lien peut mourir avec le temps : l'image est juste absente jusqu'à
 * l'expiration de l'entrée.
 *
 * Une entrée vieillit selon qu'un lien a été trouvé ou non (90 jours
 * trouvée, 7 jours absente, durées en secondes). Une entrée née du format
 * d'avant la règle (regle < 2) est écartée à la lecture.
 */
class CacheJaquettes private constructor(
    private val entrees: LinkedHashMap<String, EntreeCache>,
) {
    constructor() : this(linkedMapOf())

    @Serializable
    data class EntreeCache(val url: String?, val le: Long, val regle: Int = 1)

    fun lire(artiste: String, titre: String, maintenant: Long): EntreeCache? {
        val cle = cle(artiste, titre)
        val entree = entrees[cle] ?: return null
        // Entries decoded without a regle field default to 1, so anything written before the rule
        // is dropped on its first read.
        if (entree.regle < 2) {
            entrees.remove(cle)
            return null
        }
        val duree = if (entree.url != null) DUREE_TROUVEE else DUREE_ABSENTE
        // The comparison is strict: an entry with a link exactly 90 days old (7,776,000 s) is
        // still returned, as is one without a link exactly 7 days old (604,800 s).
        if (maintenant - entree.le > duree) {
            entrees.remove(cle)
            return null
        }
        return entree
    }

    fun ecrire(artiste: String, titre: String, url: String?, maintenant: Long) {
        val cle = cle(artiste, titre)
        // Remise au bout de l'ordre d'éviction : une réécriture rafraîchit la valeur.
        entrees.remove(cle)
        entrees[cle] = EntreeCache(urlHttpsSure(url), maintenant, regle = 2)
        // Reads do not reorder the map, so the first key is always the least recently written
        // entry.
        while (entrees.size > CAPACITE) {
            entrees.remove(entrees.keys.first())
        }
    }

    val taille: Int get() = entrees.size

    fun serialiser(): String = json.encodeToString(Etat(entrees))

    @Serializable
    private data class Etat(val entrees: Map<String, EntreeCache>)

    companion object {
        const val CAPACITE = 3000
        const val DUREE_TROUVEE = 90L * 24 * 3600
        const val DUREE_ABSENTE = 7L * 24 * 3600

        fun cle(artiste: String, titre: String): String = Normalisation.cleTitre(artiste, titre)

        fun charger(texte: String?): CacheJaquettes {
            if (texte.isNullOrBlank()) return CacheJaquettes()
            return try {
                val etat = json.decodeFromString<Etat>(texte)
                CacheJaquettes(LinkedHashMap(etat.entrees))
            } catch (e: Exception) {
                CacheJaquettes()
            }
        }
    }
}
