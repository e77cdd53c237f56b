package fr.talraria.acemymusic.coeur.importation

/** Décision de résolution d'une vidéo YouTube. `Introuvable` est une décision
 *  mise en cache (ré-essai lointain) — distincte d'un échec réseau. */
sealed class Resolution {
    data class Trouvee(val artiste: String, val titre: String) : Resolution()
    /**
     * The cache stores this as an entry with an empty titre.
     */
    data object Introuvable : Resolution()
}
