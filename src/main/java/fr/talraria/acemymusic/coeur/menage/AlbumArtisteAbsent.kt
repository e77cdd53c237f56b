package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.Recherche

/**
 * L'artiste de l'album dilué : sur un même album, le champ ARTISTE_ALBUM n'est pas
 * renseigné sur certains fichiers. On le comble depuis les autres du même album, avec
 * prudence : variantes ramenées à l'artiste principal, album homogène à un artiste.
 * Sinon, le diagnostic SEUL, sans correction (à choisir).
 */
object AlbumArtisteAbsent : Detecteur {
    override fun detecter(fiches: List<FicheMenage>): List<Constat> {
        val lus = fiches.filter { it.fiche.album.isNotBlank() }
        val res = mutableListOf<Constat>()
        // Album titles are compared after normalisation, so different spellings of one album fall
        // into the same group.
        lus.groupBy { Recherche.normaliser(it.fiche.album) }.values.forEach { groupe ->
            // Seul un champ présent mais vide est signalé ; un champ null est ignoré.
            val vides = groupe.filter { it.artisteAlbum != null && it.artisteAlbum.isBlank() }
            if (vides.isEmpty()) return@forEach
            // Artistes principaux présents dans l'album.
            val artistes = groupe.map { VariantesArtiste.principal(it.fiche.artiste) }
                .filter { it.isNotBlank() }
            val cles = artistes.groupBy { ReglesCommunes.cleArtiste(it) }
            // Homogène à UN artiste : toutes les graphies appartiennent à la même identité.
            val unique = if (cles.size == 1) {
                ReglesCommunes.graphiePreferee(artistes.groupingBy { it }.eachCount())
            } else null
            val cor = if (unique != null)
                // Files whose tags cannot be written stay in the ids but get no correction.
                vides.filter { it.tagsEcrivables }
                    .mapNotNull { tags(it, mapOf(ChampTag.ARTISTE_ALBUM to unique)) }
            else emptyList()
            res += Constat(
                TypeMenage.ARTISTE_ALBUM,
                groupe.first().fiche.album,
                "artiste de l'album absent sur ${vides.size}" +
                    (unique?.let { " → $it" } ?: " (plusieurs artistes : à choisir)"),
                vides.map { it.id },
                cor,
            )
        }
        // Groups with the most affected files come first.
        return res.sortedByDescending { it.ids.size }
    }
}
