/*
 * Groups the tracks into albums keyed by the main artist's key plus the normalised album name,
 * takes each album's majority year and genre, and reports the tracks that lack or contradict them.
 * Tag rewrites are proposed only for tracks whose tags can be written. Tracks with a blank album
 * are only reported when their year is missing. Results come sorted by number of affected tracks,
 * largest first.
 */
package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.Recherche

/**
 * Année et genre manquants ou incohérents entre les pistes d'un même album : on déduit la bonne
 * valeur du reste de l'album (majorité) et on propose de la réécrire.
 */
object AnneeGenre : Detecteur {

    /**
     * Valeur la plus fréquente, rompant l'égalité par ordre alphabétique (déterministe),
     * retenue seulement si elle dépasse la moitié des valeurs présentes.
     */
    private fun <T : Any> majoritaire(valeurs: List<T?>): T? {
        val present = valeurs.filterNotNull()
        // Ties go to the smaller string form; with [2001, 2001, 1999, null] three values are
        // present and 2001 wins since 2×2 > 3, while [2001, 1999] gives null because 1×2 is not
        // above 2.
        return present.groupingBy { it }.eachCount().entries
            .sortedWith(compareByDescending<Map.Entry<T, Int>> { it.value }.thenBy { it.key.toString() })
            .firstOrNull()
            ?.takeIf { it.value * 2 > present.size }
            ?.key
    }

    override fun detecter(fiches: List<FicheMenage>): List<Constat> {
        val constats = mutableListOf<Constat>()
        // Every track with a blank album lands in the single null group.
        val albums = fiches.groupBy { f ->
            if (f.fiche.album.isBlank()) null
            else ReglesCommunes.cleArtiste(VariantesArtiste.principal(f.fiche.artiste)) +
                "|" + Recherche.normaliser(f.fiche.album)
        }
        for ((cleAlbum, membres) in albums) {
            // Sans album, pas de groupe : l'année ne peut pas se déduire.
            if (cleAlbum == null) {
                for (m in membres.filter { it.fiche.annee == null }) {
                    constats += Constat(
                        TypeMenage.ANNEE_GENRE,
                        m.fiche.titre.ifBlank { m.fiche.nom },
                        "année inconnue, sans album pour la déduire",
                        listOf(m.id),
                    )
                }
                continue
            }
            val anneeRef = majoritaire(membres.map { it.fiche.annee })
            val genreRef = majoritaire(membres.map { it.genre?.takeIf(String::isNotBlank) })

            // A null genre passes but a blank one fails; a missing year always fails, even when no
            // majority year exists.
            val besoins = membres.filter { m ->
                val anneeOk = m.fiche.annee != null && (anneeRef == null || m.fiche.annee == anneeRef)
                val genreOk = m.genre?.isNotBlank() != false &&
                    (genreRef == null || m.genre == null || m.genre == genreRef)
                !(anneeOk && genreOk)
            }
            if (besoins.isEmpty()) continue

            // Tracks with unwritable tags stay in the report but get no correction.
            val etai = besoins.filter { it.tagsEcrivables }
            val corrections = etai.mapNotNull { b ->
                val champs = buildMap {
                    anneeRef?.let { put(ChampTag.ANNEE, it) }
                    // The genre is written only to tracks holding a genre value, possibly blank,
                    // never to those with none.
                    if (genreRef != null && b.genre != null) put(ChampTag.GENRE, genreRef)
                }
                tags(b, champs)
            }
            val titre = membres.first().fiche
            // Contradictory as soon as the whole album holds two distinct years or two distinct
            // non-blank genres.
            val mais = if (
                membres.mapNotNull { it.fiche.annee }.distinct().size > 1 ||
                membres.mapNotNull { it.genre?.takeIf(String::isNotBlank) }.distinct().size > 1
            ) "valeurs contradictoires" else "valeurs manquantes"
            val cible = listOfNotNull(
                anneeRef?.let { "année $it" },
                genreRef?.let { "genre $it" },
            ).joinToString(", ")
            constats += Constat(
                TypeMenage.ANNEE_GENRE,
                titre.album,
                "$mais sur ${besoins.size}" + if (cible.isEmpty()) " (rien pour compléter)" else " → $cible",
                besoins.map { it.id },
                corrections,
                sorte = if (mais.endsWith("contradictoires")) "contradictoires" else "manquantes",
            )
        }
        return constats.sortedByDescending { it.ids.size }
    }
}
