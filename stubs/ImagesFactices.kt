// Stand-in, not the app's code: the pictures that the stand-in services serve in place of covers and thumbnails
// (Cover Art Archive, and any other image host of stubs/): real JPEGs made at run time, one colour per seed.
package stubs

import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

object ImagesFactices {
    private val faites = ConcurrentHashMap<String, ByteArray>()

    /** A square JPEG of [taille] px, a solid colour drawn from [graine] (the same seed gives the same picture). */
    fun jpeg(graine: String, taille: Int): ByteArray = faites.getOrPut("$graine/$taille") {
        val image = BufferedImage(taille, taille, BufferedImage.TYPE_INT_RGB)
        val h = graine.hashCode()
        val couleur = Color.getHSBColor((h and 0xFFFF) / 65536f, 0.55f, 0.8f)
        image.createGraphics().apply {
            // shaded from left to right, as a picture is, so that a hash of its neighbouring parts is not left to the
            // noise of the compression
            paint = GradientPaint(0f, 0f, couleur.brighter(), taille.toFloat(), 0f, couleur.darker())
            fillRect(0, 0, taille, taille)
            // a darker band, so the picture is more than a flat square
            color = Color(0, 0, 0, 80)
            fillRect(0, taille * 2 / 3, taille, taille / 3)
            dispose()
        }
        ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    fun reponse(graine: String, taille: Int): Reponse = Reponse(200, jpeg(graine, taille), "image/jpeg")
}
