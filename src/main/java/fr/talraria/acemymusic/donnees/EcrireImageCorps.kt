package fr.talraria.acemymusic.donnees

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fr.talraria.acemymusic.coeur.PochetteManuelle
import java.io.File
import java.io.FileOutputStream

/** Ce qui écrit vraiment la miniature sur le disque.
 *
 *  Vérifie l'image, la décode sous-échantillonnée, la rapetisse puis l'écrit
 *  en JPEG. Renvoie l'échec au lieu de le laisser filer, pour que l'appelant
 *  affiche le panneau. */
class EcrireImageCorps(private val octets: ByteArray, private val coteMin: Int, private val cible: File) {
    operator fun invoke(): Result<Unit> = runCatching {
        require(PochetteManuelle.tailleAcceptable(octets.size.toLong())) { "Image trop grosse (5 Mo au plus) ou vide." }
        // Only the first 16 bytes, or fewer for a shorter file, are checked.
        require(PochetteManuelle.estImage(octets.copyOf(minOf(16, octets.size)))) { "Ce fichier n'est pas une image." }
        val mesures = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // kept.
        BitmapFactory.decodeByteArray(octets, 0, octets.size, mesures)
        require(mesures.outWidth > 0 && mesures.outHeight > 0) { "Image illisible." }
        require(minOf(mesures.outWidth, mesures.outHeight) >= coteMin) { "Image trop petite." }
        // Puissance de deux la plus haute qui garde la plus grande dimension
        // à 600 pixels au moins : BitmapFactory ne lit que ce qu'il faut.
        var echantillon = 1
        // For 2400 pixels, halving stops at 4 because 2400/8 = 300 is under 600, so the decode is
        // 600 wide.
        while (maxOf(mesures.outWidth, mesures.outHeight) / (echantillon * 2) >= 600) {
            echantillon *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = echantillon }
        var image = BitmapFactory.decodeByteArray(octets, 0, octets.size, options) ?: error("Image illisible.")
        val (largeur, hauteur) = PochetteManuelle.reduire(image.width, image.height)
        // Skip the extra copy when reduire already returns the decoded size.
        if (largeur != image.width || hauteur != image.height) {
            image = Bitmap.createScaledBitmap(image, largeur, hauteur, true)
        }
        // Écrit à côté puis renomme, pour ne pas laisser un JPEG à moitié écrit
        // à la place de la cible.
        val tmp = File(cible.parentFile, cible.name + ".tmp")
        FileOutputStream(tmp).use { image.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        tmp.renameTo(cible)
        Unit
    }
}
