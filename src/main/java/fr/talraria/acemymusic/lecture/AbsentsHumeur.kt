package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.EtatPiste
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.humeur.AEcouterAilleurs
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.coeur.humeur.TitreAbsent

/**
 * **Calcul** de **« Écouter ailleurs »** : quels titres de l'humeur vous manquent. S'adosse aux titres absents
 * **déjà connus** : vos titres aimés absents du téléphone et les pistes manquantes des albums en cache.
 */
class AbsentsHumeur(private val radios: RadiosApp) {

    /** Les titres de l'humeur [h] que vous n'avez pas encore. */
    fun pour(h: Humeur): List<TitreAbsent> =
        AEcouterAilleurs.pour(h, candidats(), System.currentTimeMillis() / 1000)

    /** Réunit vos titres aimés absents du téléphone et les pistes manquantes de vos albums en cache. */
    private fun candidats(): List<TitreAbsent> {
        // The track index is read once, so every year lookup below uses the same snapshot, keyed
        // by Normalisation.cleTitre.
        val entrees = radios.morceaux.entrees.value
        val aimesAbsents =
            radios.aimes.liste.value
                // Aimé mais pas stocké en local.
                .filterNot { radios.locaux.present(it.artiste, it.titre) }
                .map { a ->
                    // Année depuis vos métadonnées locales si le titre y figure.
                    val annee = entrees[Normalisation.cleTitre(a.artiste, a.titre)]?.infos?.annee
                    // Only liked titles set aime = true here. Album tracks below leave it
                    // at its default.
                    TitreAbsent(
                        a.artiste,
                        a.titre,
                        annee = annee,
                        origine = TitreAbsent.Origine.AIME,
                        aime = true,
                    )
                }

        val albumsComplets = radios.albumsComplets
        val albums = albumsComplets.tousEnCache()
        // With no cached album, the file scan behind fichiersAlbum() is skipped entirely.
        if (albums.isEmpty()) return aimesAbsents
        // Calculé une fois pour tous les albums.
        val fichiers = albumsComplets.fichiersAlbum()
        val pistesAlbums =
            albums.flatMap { brainz ->
                // Année de l'album (AAAA depuis `date`), partagée par toutes ses pistes.
                val annee = brainz.date?.take(4)?.toIntOrNull()
                albumsComplets.completude(brainz, fichiers).pistes
                    .filter { it.etat == EtatPiste.ABSENTE }
                    // artiste = celui de la piste s'il est renseigné, sinon l'artiste de l'album ;
                    // album = titre de l'album.
                    .map {
                        // A blank track artist falls back to the album artist, so no entry has an
                        // empty artist.
                        val artiste = it.piste.artiste.ifBlank { brainz.artiste }
                        TitreAbsent(artiste, it.piste.titre, brainz.titre, annee, origine = TitreAbsent.Origine.ALBUM)
                    }
            }
        // Liked titles come first, then album tracks. Nothing is deduplicated here, so a liked
        // title also missing from an album appears twice.
        return aimesAbsents + pistesAlbums
    }
}
