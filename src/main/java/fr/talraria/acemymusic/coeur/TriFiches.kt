package fr.talraria.acemymusic.coeur

/**
 * Fonctions de tri pures sur des listes de [FicheBiblio] : titre, artiste, album
 * ([FicheBiblio.album]), date de modification ([FicheBiblio.modifie]),
 * année ([FicheBiblio.annee]/[FicheBiblio.anneeAlbum]) et durée.
 *
 * Chaque fonction retourne une NOUVELLE liste triée ; l'entrée n'est jamais
 * modifiée. Fonctions : [parArtiste], [parTitre], [recents], [parAlbum],
 * [parAnnee], [parDuree].
 */
object TriFiches {

    /** Tri par clé de tri artiste ([FicheBiblio.cles]). */
    fun parArtiste(l: List<FicheBiblio>): List<FicheBiblio> =
        l.trierParCle { it.cles.triArtiste }

    /** Tri par clé de tri titre ([FicheBiblio.cles]). */
    fun parTitre(l: List<FicheBiblio>): List<FicheBiblio> =
        l.trierParCle { it.cles.triTitre }

    /**
     * Tri par date de modification la plus récente, décroissant (« ajouté récemment »).
     * La date de modification ([FicheBiblio.modifie]) fait office de marqueur de récence.
     */
    fun recents(l: List<FicheBiblio>): List<FicheBiblio> =
        l.sortedByDescending { it.modifie }

    /**
     * Tri par nom d'album en minuscules, puis numéro de piste ([FicheBiblio.piste], parsé
     * avant un éventuel « / »), puis artiste. Les titres sans album finissent en
     * queue.
     */
    fun parAlbum(l: List<FicheBiblio>): List<FicheBiblio> =
        l.sortedWith(
            compareBy<FicheBiblio> { it.album.isBlank() }
                .thenBy { it.album.lowercase() }
                .thenBy { numeroPiste(it) }
                .thenBy { it.cles.triArtiste }
        )

    /**
     * Tri par année croissante ([FicheBiblio.annee], retombant sur
     * [FicheBiblio.anneeAlbum]), puis artiste ; les titres sans aucune année finissent
     * en queue, triés entre eux par artiste.
     */
    fun parAnnee(l: List<FicheBiblio>): List<FicheBiblio> =
        l.sortedWith(
            compareBy<FicheBiblio> { (it.annee ?: it.anneeAlbum) == null }
                .thenBy { it.annee ?: it.anneeAlbum ?: 0 }
                .thenBy { it.cles.triArtiste }
        )

    /** Tri par durée décroissante ; les durées inconnues ([FicheBiblio.dureeMs] ≤ `0`) en queue, puis artiste. */
    fun parDuree(l: List<FicheBiblio>): List<FicheBiblio> =
        l.sortedWith(
            compareBy<FicheBiblio> { it.dureeMs <= 0L }
                .thenByDescending { it.dureeMs }
                .thenBy { it.cles.triArtiste }
        )

    /**
     * Numéro de piste pour le tri : le champ [FicheBiblio.piste] est du texte libre
     * (souvent « 3/12 ») ; on garde la partie avant un éventuel « / »
     * et on la parse en entier. Valeur absente ou non numérique envoyée en fin via
     * [Int.MAX_VALUE], sans jamais planter le tri.
     */
    private fun numeroPiste(f: FicheBiblio): Int =
        f.piste?.substringBefore('/')?.trim()?.toIntOrNull() ?: Int.MAX_VALUE
}
