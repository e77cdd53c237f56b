package fr.talraria.acemymusic.coeur

/**
 * Réécrit les liens music.youtube.com (écoute ou recherche) vers leur équivalent
 * sur www.youtube.com.
 *
 * Objet pur, testé sans Android.
 */
object AdresseOuverte {

    /** Adresse d'essai, déjà sur www.youtube.com. */
    const val ESSAI = "https://www.youtube.com/watch?v=dQw4w9WgXcQ"

    /**
     * Matches only https with an 11-character video id; other parameters are not carried over.
     */
    private val WATCH = Regex("^https://music\\.youtube\\.com/watch\\?(?:.*&)?v=([A-Za-z0-9_-]{11})(?:[&#].*)?$")
    private val RECHERCHE = Regex("^https://music\\.youtube\\.com/search\\?(?:.*&)?q=([^&#]*)(?:[&#].*)?$")

    /**
     * L'adresse à ouvrir, une fois corrigée. Si elle n'est pas de music.youtube.com, on
     * la rend INCHANGÉE: ce module ne corrige que ce qu'il sait corriger.
     */
    fun convertir(url: String): String {
        WATCH.find(url)?.let { return "https://www.youtube.com/watch?v=${it.groupValues[1]}" }
        // The query is copied as is, still percent-encoded, with no decoding or re-encoding.
        RECHERCHE.find(url)?.let { return "https://www.youtube.com/results?search_query=${it.groupValues[1]}" }
        return url
    }
}
