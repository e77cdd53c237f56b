package fr.talraria.acemymusic.coeur

import fr.talraria.contrat.mymusic1.ListeDemandee
import kotlinx.serialization.Serializable

/**
 * La dernière playlist reçue d'une station, rapprochée de la musothèque hors ligne : ses titres
 * déjà présents sont listés, les autres apparaissent comme « pas dans votre musique ».
 */
@Serializable
data class PlaylistRecue(
    val libelle: String,
    val station: String? = null,
    val le: Long = 0L,
    val titres: List<Ligne> = emptyList(),
) {
    /** Une ligne de la playlist demandée ; [fichier] est `null` si le titre n'est pas dans la musothèque. */
    @Serializable
    data class Ligne(val artiste: String, val titre: String, val fichier: Long? = null)

    /** Identifiants des titres reconnus, dans l'ordre de la playlist. */
    val fichiers: List<Long> get() = titres.mapNotNull { it.fichier }

    /** Résumé pour l'affichage, du genre « 3 titres sur 8 dans votre musique ». */
    val resume: String
        get() {
            val trouves = fichiers.size
            // French plural only from 2 upward, so 0 and 1 stay singular. For example, 3 matches
            // out of 8 lines gives "3 titres sur 8 dans votre musique".
            val s = if (trouves > 1) "s" else ""
            return "$trouves titre$s sur ${titres.size} dans votre musique"
        }

    companion object {
        /** Nombre maximal de playlists gardées. */
        const val GARDEES = 20

        /**
         * Rapproche [liste] de la musothèque ([morceaux]) et garde l'ordre demandé. Un fichier local
         * ne peut servir qu'une fois : s'il est déjà pris par une ligne précédente, la suivante reste
         * sans fichier.
         */
        fun depuis(liste: ListeDemandee, morceaux: List<Morceau>, le: Long): PlaylistRecue {
            // Index par titre normalisé : un appariement ne compare que les morceaux de même titre.
            val parTitre = morceaux.groupBy { Correspondance.titre(it.titre) }
            // Shared across the whole map, so earlier lines in the requested order have first
            // claim on each local file.
            val prises = HashSet<Long>()
            val lignes = liste.titres.map { ligne ->
                val identifiant = parTitre[Correspondance.titre(ligne.titre)].orEmpty()
                    .sortedBy { it.id }
                    .firstOrNull {
                        // Lowest free id wins, so the match is deterministic. A file already taken
                        // by an earlier line is skipped, and a second request for the same song
                        // stays unmatched when no other copy exists.
                        it.id !in prises
                            && Correspondance.correspond(ligne.interprete, ligne.titre, it.artiste, it.titre)
                            && CandidatsAssociation.remixCompatible(ligne.titre, it.titre)
                    }?.id
                    ?.also { prises += it }
                Ligne(ligne.interprete, ligne.titre, identifiant)
            }
            return PlaylistRecue(liste.libelle, liste.station, le, lignes)
        }

        /** Clé d'une playlist : sa station, ou à défaut son libellé. */
        fun cle(p: PlaylistRecue): String = p.station ?: p.libelle

        /**
         * Remplace dans [l] toute playlist de même clé par [p], placée en tête, et garde au plus
         * [GARDEES] entrées.
         */
        fun garder(l: List<PlaylistRecue>, p: PlaylistRecue): List<PlaylistRecue> =
            (listOf(p) + l.filterNot { cle(it) == cle(p) }).take(GARDEES)
    }
}
