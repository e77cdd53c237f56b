package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.humeur.AnneeChemin
import fr.talraria.acemymusic.coeur.humeur.DateAjout
import fr.talraria.acemymusic.coeur.humeur.DatesFichier
import fr.talraria.acemymusic.coeur.humeur.FicheHumeur
import fr.talraria.acemymusic.donnees.DatesAjoutMediaStore

/**
 * Construction des [FicheHumeur] — les caractéristiques nécessaires aux humeurs, par morceau à
 * partir de toutes nos sources. Une donnée manquante reste neutre.
 *
 * [identite] fournit l'artiste et le titre d'affichage du morceau.
 */
class FichesHumeur(
    private val radios: RadiosApp,
    private val identite: (Morceau) -> Pair<String, String>,
) {
    fun de(morceaux: List<Morceau>): List<FicheHumeur> {
        // Liked keys go into a set so each track's lookup is cheap.
        val aimes = radios.aimes.liste.value.mapTo(HashSet()) { it.cle }
        val ajoute = datesAjout(morceaux)
        // A track with no resolved date gets 0.
        return morceaux.map { m -> fiche(m, aimes, ajoute[m.id] ?: 0L) }
    }

    /** Date d'ajout de chaque morceau, résolue par [DateAjout] à partir de la date MediaStore et
     *  de la date de modification du fichier (celle de la fiche si positive, sinon du morceau). */
    private fun datesAjout(morceaux: List<Morceau>): Map<Long, Long> {
        // MediaStore dates are loaded once for the whole list.
        val mediastore = DatesAjoutMediaStore.toutes(radios)
        val fichiers = morceaux.map { m ->
            DatesFichier(
                id = m.id,
                ajoute = mediastore[m.id] ?: 0L,
                modifie = radios.locaux.fiche(m.id)?.modifie?.takeIf { it > 0L } ?: m.modifie,
            )
        }
        return DateAjout.resoudre(fichiers)
    }

    private fun fiche(m: Morceau, aimes: Set<String>, ajouteLe: Long): FicheHumeur {
        val fiche = radios.locaux.fiche(m.id)
        val (affArtiste, affTitre) = identite(m)
        val a = radios.local.analysesSon.de(fiche?.cleAudio)
        val meta = radios.tagsConnus.de(m.id)
        // With no record, an empty path is read, so the path gives no year.
        val chemin = AnneeChemin.lire(fiche?.dossier ?: "")
        // Year priority runs from the record, to the track, to the folder path, to the tag year,
        // and finally to the album year.
        val annee = fiche?.annee ?: m.annee ?: chemin.annee ?: meta?.annee ?: meta?.anneeAlbum
        // The genre from typesFichiers comes first; distinct() keeps the first occurrence of each
        // duplicate.
        val genres = (listOfNotNull(radios.typesFichiers.genreDe(m.id)) + (meta?.genres ?: emptyList()))
            .distinct()
        // The decade from the path is used only when no exact year was found; a NaN loudness
        // counts as missing.
        return FicheHumeur(
            id = m.id,
            artiste = affArtiste,
            titre = affTitre,
            album = m.album,
            annee = annee,
            decennieChemin = if (annee == null) chemin.decennie else null,
            genres = genres,
            bpm = a?.bpm ?: radios.analyses.de(m)?.bpm ?: fiche?.bpm,
            attaque = a?.attaque,
            sonieLufs = fiche?.volumeLufs?.takeIf { !it.isNaN() },
            ajouteLe = ajouteLe,
            ecoutes = fiche?.lectures ?: 0,
            derniereEcoute = fiche?.derniereLecture,
            aime = Normalisation.cleAime(affArtiste, affTitre) in aimes,
            dureeMs = m.dureeMs,
            pays = radios.paysArtistes.de(affArtiste),
        )
    }
}
