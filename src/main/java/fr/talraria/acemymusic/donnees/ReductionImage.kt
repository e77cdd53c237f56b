package fr.talraria.acemymusic.donnees

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Réduction d'image pour les pochettes. On décode par sous-échantillonnage (mémoire
 * maîtrisée) puis on ré-encode en JPEG/PNG à ≤ [COTE_MAX] px.
 */
object ReductionImage {
    private const val COTE_MAX = 600

    /**
     * Réduit l'image si elle est plus grande que [COTE_MAX] ; renvoie les octets inchangés
     * si c'est un JPEG/PNG déjà assez petit. Null si l'image n'est pas décodable.
     */
    fun reduire(octets: ByteArray): ImageReduite? = runCatching {
        // This decode reads only the size, without allocating pixels.
        val mesure = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(octets, 0, octets.size, mesure)
        if (mesure.outWidth <= 0 || mesure.outHeight <= 0) return null
        var échantillon = 1
        // Picks the largest power of two that leaves the long side ≥ COTE_MAX. For example, 4000
        // px gives 4, so it is decoded at 1000 px.
        while (max(mesure.outWidth, mesure.outHeight) / (échantillon * 2) >= COTE_MAX) échantillon *= 2

        val décodée = BitmapFactory.decodeByteArray(
            octets, 0, octets.size, BitmapFactory.Options().apply { inSampleSize = échantillon }
        ) ?: return null
        val taille = max(décodée.width, décodée.height)
        // Exact scaling to COTE_MAX, so 1000×750 becomes 600×450. Each side stays at least 1 px.
        val réduite = if (taille > COTE_MAX) {
            val facteur = COTE_MAX.toDouble() / taille
            Bitmap.createScaledBitmap(
                décodée,
                max(1, (décodée.width * facteur).toInt()),
                max(1, (décodée.height * facteur).toInt()),
                true
            )
        } else décodée

        // JPEG and PNG are recognised by their first two signature bytes.
        val estJpeg = octets.size > 2 && octets[0] == 0xFF.toByte() && octets[1] == 0xD8.toByte()
        val estPng = octets.size > 4 && octets[0] == 0x89.toByte() && octets[1] == 0x50.toByte()
        // Déjà petite et sans opération : on ne ré-encode pas (évite une perte inutile).
        if (réduite === décodée && échantillon == 1 && (estJpeg || estPng)) {
            ImageReduite(octets, if (estPng) "image/png" else "image/jpeg")
        } else {
            // Alpha forces PNG to keep transparency. Otherwise it is JPEG at quality 88.
            val aTransparence = réduite.hasAlpha()
            val sortie = ByteArrayOutputStream()
            réduite.compress(
                if (aTransparence) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                88, sortie
            )
            ImageReduite(sortie.toByteArray(), if (aTransparence) "image/png" else "image/jpeg")
        }
    }.getOrNull()
}
