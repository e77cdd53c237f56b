package fr.talraria.acemymusic.coeur.humeur

/**
 * Ce qu'il faut connaître d'un morceau pour décider s'il pourrait aller
 * dans une station.
 *
 * [decennieChemin] n'est qu'un repli : quand l'année du morceau est
 * inconnue, [decennie] prend cette valeur.
 */
data class FicheHumeur(
    val id: Long,
    val artiste: String,
    val titre: String,
    val album: String = "",
    val annee: Int? = null,
    val genres: List<String> = emptyList(),
    val bpm: Double? = null,
    val attaque: String? = null,
    val sonieLufs: Double? = null,
    val ajouteLe: Long = 0,
    val ecoutes: Int = 0,
    val derniereEcoute: Long? = null,
    val aime: Boolean = false,
    val langue: String? = null,
    val dureeMs: Long = 0,
    val pays: String? = null,
    val decennieChemin: Int? = null,
) {
    /**
     * Integer division drops the units digit, so 1987 gives 1980 and 2000 stays 2000;
     * decennieChemin is used only when annee is null.
     */
    val decennie: Int? get() = annee?.let { (it / 10) * 10 } ?: decennieChemin
}
