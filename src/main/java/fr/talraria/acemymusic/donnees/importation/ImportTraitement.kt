/*
 * Records a confirmed import selection and returns a summary of it. Liked titles from each source
 * are added first, and their three counters are summed across sources. Then each list is saved,
 * and its titles are matched against the present tracks.
 */
package fr.talraria.acemymusic.donnees.importation

import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.importation.RapprochementImport
import fr.talraria.acemymusic.coeur.importation.SelectionImport
import fr.talraria.acemymusic.coeur.importation.ServicesImport
import fr.talraria.acemymusic.coeur.importation.TitreListe

/**
 * Enregistre la sélection confirmée : les titres aimés de chaque
 * source, puis chaque liste importée en liste locale, avec le nombre
 * de ses titres retrouvés parmi les morceaux présents.
 */
internal suspend fun importerTraitement(
    sel: SelectionImport,
    dep: DepotImport,
    presents: List<Morceau>,
): ResultatImportation {
    // These totals accumulate over every source, so an empty sel.aimes leaves all three at zero.
    var ajoutes = 0
    var dejaAimes = 0
    var sansPlace = 0
    for ((source, titres) in sel.aimes) {
        // Each title is passed as an (artiste, titre) pair, with the source's provenance and an
        // "Import" label.
        val res =
            dep.aimes.ajouterImportes(
                titres.map { (it.artiste to it.titre) },
                ServicesImport.provenance(source),
                "Import ${ServicesImport.libelle(source)}",
            )
        ajoutes += res.ajoutes
        dejaAimes += res.dejaAimes
        sansPlace += res.sansPlace
    }
    val listes =
        sel.listes.map { (source, liste) ->
            val id = dep.listes.enregistrer(source, liste.nom, liste.titres)
            // trouves counts the non-null files from RapprochementImport.fichiers. For example, 10
            // titles with 7 matches give titres 10 and trouves 7.
            val titresListe =
                liste.titres.map { TitreListe(it.artiste, it.titre) }
            ListeFaite(
                id = id,
                nom = liste.nom,
                titres = liste.titres.size,
                trouves = RapprochementImport.fichiers(titresListe, presents).count { fichier -> fichier != null },
            )
        }
    return ResultatImportation(ajoutes, dejaAimes, sansPlace, listes)
}
