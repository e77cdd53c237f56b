/*
 * Tries each candidate image for a free-licence result in turn: it downloads the image to a cache
 * file, decodes it, and drops it if it is under 120×90. It then crops a square and saves a JPEG of
 * at most 600 px. YouTube thumbnails are cropped by PochetteYouTube.recadrage with a near-black
 * pixel test, and other images use the centred square. The first image that succeeds updates the
 * stored entry's origin under a lock, saves it, bumps _version and stops.
 */
package fr.talraria.acemymusic.donnees

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fr.talraria.acemymusic.coeur.PochetteYouTube
import fr.talraria.acemymusic.coeur.ResultatLibre
import fr.talraria.acemymusic.coeur.SourcesLibres
import fr.talraria.acemymusic.reseau.Http
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.update

/** Essaie les images candidates dans l'ordre, les recadre en carré (600 px au plus)
 * et ne garde que la première qui passe. */
internal suspend fun DepotLibresDeDroits.illustrerLibre(r: ResultatLibre?, id: Long) {
    for ((source, url) in SourcesLibres.images(r)) {
        // The same temporary path is used for every candidate and is deleted after each attempt.
        val provisoire = File(contexte.cacheDir, "libre-$id.tmp")
        // Téléchargement limité à 4 Mio.
        val telecharge = Http.telecharger(url, provisoire, 4_194_304)
        val reussi =
            telecharge &&
                runCatching {
                    val image = BitmapFactory.decodeFile(provisoire.path) ?: return@runCatching false
                    if (image.width < 120 || image.height < 90) return@runCatching false
                    val (x, y, taille) =
                        if (source == SourcesLibres.Image.VIGNETTE_YOUTUBE) {
                            PochetteYouTube.recadrage(image.width, image.height) { i, j ->
                                PochetteYouTube.presqueNoir(image.getPixel(i, j))
                            }
                        } else {
                            val cote = minOf(image.width, image.height)
                            // Centred square: for an 800×600 image the side is 600 and the offset
                            // is (100, 0).
                            Triple((image.width - cote) / 2, (image.height - cote) / 2, cote)
                        }
                    val carree = Bitmap.createBitmap(image, x, y, taille, taille)
                    val redim = Bitmap.createScaledBitmap(carree, minOf(taille, 600), minOf(taille, 600), true)
                    // The image is written to a .tmp file and then renamed, so fichier(id) only
                    // ever gets a complete JPEG, and the rename result becomes the success flag.
                    val temp = File(dossier, nom(id) + ".jpg.tmp")
                    FileOutputStream(temp).use { redim.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    temp.renameTo(fichier(id))
                }
                    .getOrDefault(false)
        provisoire.delete()
        if (reussi) {
            val origine =
                when (source) {
                    SourcesLibres.Image.POCHETTE_SOURCE -> r?.source?.nom ?: "source"
                    SourcesLibres.Image.VIGNETTE_YOUTUBE -> "vignette YouTube"
                    SourcesLibres.Image.AVATAR -> "avatar"
                    SourcesLibres.Image.GENEREE -> "vignette générée"
                }
            synchronized(this) {
                // The origin is only replaced if an entry already exists for cle(id).
                charger()[cle(id)]?.let { e ->
                    charger()[cle(id)] = DepotLibresDeDroits.Entree(e.resultat, e.le, origine)
                }
                runCatching { ecrire() }
            }
            _version.update { it + 1 }
            return
        }
    }
}
