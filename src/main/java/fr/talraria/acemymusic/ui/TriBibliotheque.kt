package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.TagsControles
import fr.talraria.acemymusic.coeur.TriFiches

/**
 * Les tris offerts sur la bibliothèque et comment les appliquer via [TriFiches] ;
 * pour « les plus écoutés d'abord », le classement par nombre de lectures part
 * de la liste triée A→Z ([TagsControles.trierEcoutes]).
 */
enum class TriBibliotheque(val libelle: String) {
    /**
     * Declaration order is the order in which values() lists the sorts.
     */
    ARTISTE("A→Z"),
    TITRE("Titre"),
    RECENT("Récent"),
    ECOUTES("Les plus écoutés d'abord"),
    ALBUM("Album"),
    ANNEE("Année"),
    DUREE("Durée"),
    ;

    /** Applique ce tri à une liste de fiches de bibliothèque. */
    fun trier(l: List<FicheBiblio>): List<FicheBiblio> =
        when (this) {
            ARTISTE -> TriFiches.parArtiste(l)
            TITRE -> TriFiches.parTitre(l)
            RECENT -> TriFiches.recents(l)
            // trierEcoutes receives the list already sorted A→Z and ranks it by each card's play
            // count, so the ranking starts from alphabetical order.
            ECOUTES -> TagsControles.trierEcoutes(TriFiches.parArtiste(l)) { it.lectures }
            ALBUM -> TriFiches.parAlbum(l)
            ANNEE -> TriFiches.parAnnee(l)
            DUREE -> TriFiches.parDuree(l)
        }
}
