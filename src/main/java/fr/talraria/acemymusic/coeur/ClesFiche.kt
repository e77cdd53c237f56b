package fr.talraria.acemymusic.coeur

/**
 * L'identité d'un titre et ses clés de tri, calculées une fois à la construction.
 *
 * - [triArtiste] = `artiste|titre` .lowercase().
 * - [triTitre]   = `titre|artiste` .lowercase().
 * - [artisteMinuscules] : l'artiste en minuscules.
 */
class ClesFiche(val artiste: String, val titre: String, val foin: String) {
    /**
     * Kotlin lowercase() uses the root locale and keeps accents, so these sort keys differ from
     * CleTitre keys. The "|" keeps artist as the leading key.
     */
    val triArtiste = "${artiste.lowercase()}|${titre.lowercase()}"
    val triTitre = "${titre.lowercase()}|${artiste.lowercase()}"
    val artisteMinuscules: String = artiste.lowercase()

    /** Paire (artiste, titre). */
    val identite: Pair<String, String> get() = artiste to titre
}
