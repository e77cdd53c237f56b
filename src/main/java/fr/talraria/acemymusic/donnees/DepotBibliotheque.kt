package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ATelecharger
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.Normalisation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * L'accès à la bibliothèque : titres voulus, fiches locales et listes générées à partir d'elles.
 */
class DepotBibliotheque(private val app: RadiosApp) {

    /**
     * Les titres voulus par l'utilisateur : ses « J'aime » puis ses titres validés.
     * Ce ne sont que des paires, pas des fiches.
     */
    suspend fun voulus(): List<ATelecharger.Voulu> = withContext(Dispatchers.IO) {
        val aimes = app.aimes.liste.value.map { aime ->
            ATelecharger.Voulu(aime.artiste, aime.titre, aime.stationId.ifBlank { null }, aime.le, ATelecharger.Origine.AIME)
        }
        // A failure reading validated titles yields an empty list, so the likes are still
        // returned.
        val valides = runCatching { app.local.valides() }.getOrDefault(emptyList())
        // Likes come first, then validated titles. The lists are only concatenated, so a pair that
        // is both liked and validated appears twice. A blank station becomes null.
        aimes + valides.map { v ->
            ATelecharger.Voulu(v.artiste, v.titre, v.station.ifBlank { null }, v.le, ATelecharger.Origine.IDENTIFIE)
        }
    }

    /** Marque une paire comme validée ; un titre vide est ignoré. */
    fun noterValide(artiste: String, titre: String, station: String, le: Long) {
        // This check runs before the key is built. Any failure while saving is swallowed.
        if (titre.isBlank()) return
        runCatching {
            app.local.valider(TitreValide(
                cle = Normalisation.cleAime(artiste, titre), artiste = artiste, titre = titre,
                station = station, le = le))
        }
    }

    /** Les fiches locales, toutes étiquetées via les tags connus. */
    fun fiches(): List<FicheBiblio> = app.tagsConnus.appliquer(
        app.locaux.fiches.value.values.map { it.biblio() })

    /** Toutes les listes générées d'un coup — thématiques puis automatiques. */
    fun listes(): List<fr.talraria.acemymusic.coeur.ListesAuto.Liste> {
        // Built once so the thematic and automatic lists share the same snapshot of fiches.
        val fiches = fiches()
        return thematiques(fiches) + fr.talraria.acemymusic.coeur.ListesAuto.listes(fiches)
    }

    /** Les listes thématiques générées avec les infos de chaque titre. */
    fun thematiques(f: List<FicheBiblio> = fiches()): List<fr.talraria.acemymusic.coeur.ListesAuto.Liste> =
        fr.talraria.acemymusic.coeur.ListesThematiques.listes(
            f, infos(f), java.time.Year.now().value)

    /** Les infos thématiques d'un titre — genres, pays de l'artiste, réécoute. */
    fun infos(f: List<FicheBiblio> = fiches()): (Long) -> fr.talraria.acemymusic.coeur.ListesThematiques.Infos {
        // Read once when the lookup is built, so later calls of the returned function use this
        // same set.
        val fichiersReecoutes = app.typesFichiers.longs()
        val parId = f.associateBy { it.id }
        // Genres come from the file type first, then from known tags, with duplicates removed. The
        // country stays null for an id that is not in f.
        return { id ->
            fr.talraria.acemymusic.coeur.ListesThematiques.Infos(
                genres = (listOfNotNull(app.typesFichiers.genreDe(id)) + (app.tagsConnus.de(id)?.genres ?: emptyList())).distinct(),
                pays = parId[id]?.let { app.paysArtistes.de(it.identite.first) },
                long = id in fichiersReecoutes,
            )
        }
    }

    // Identité de station par l'identifiant seul.
    fun nomStation(id: String): String = id
}
