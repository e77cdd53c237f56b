package fr.talraria.acemymusic.coeur

/**
 * Règles du cœur, sans dépendance à Android.
 */
object Coeur {
    /**
     * Vrai si [a] désigne le même titre que ([artiste], [titre]) : même clé, ou correspondance.
     */
    fun meme(a: TitreAime, artiste: String, titre: String): Boolean =
        a.cle == Normalisation.cleAime(artiste, titre) ||
            Correspondance.correspond(a.artiste, a.titre, artiste, titre)
}
