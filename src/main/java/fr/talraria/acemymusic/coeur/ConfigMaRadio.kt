package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Une source de ma radio : des [stations] sources et, si [favorites] est
 * coché, les FAVORIS.
 */
@Serializable
data class ConfigMaRadio(
    val id: String = "1",                      // sert à l'id de station dédié du mix
    val nom: String = "Mon mix",
    val aimes: Boolean = true,
    // Les FAVORIS s'ajoutent aux stations cochées (union) ; sélectionnable seul.
    val favorites: Boolean = false,
    val stations: List<String> = emptyList(),  // ids de stations sources
    val periode: Periode = Periode.SEMAINE,
    val completer: Boolean = true,
    val humeur: HumeurMix = HumeurMix.AUTO,
) {
    /** Station dédiée du mix — « maradio » pour la première, « maradio-<id> » sinon. */
    val stationId: String get() = if (id == "1") "maradio" else "maradio-$id"

    /**
     * Cette ma radio est-elle diffusée ? Oui tant qu'elle a des stations
     * sources ou les FAVORIS cochés ; sinon elle reste un brouillon.
     */
    val diffuses: Boolean get() = favorites || stations.isNotEmpty()

    /**
     * Les stations qui composent cette ma radio : stations cochées, puis
     * (FAVORIS coché ? les stations de [favoris], triées) — sans doublon,
     * dans cet ordre.
     */
    fun stationsSources(favoris: Set<String>): List<String> =
        (stations + if (favorites) favoris.sorted() else emptyList()).distinct()
}
