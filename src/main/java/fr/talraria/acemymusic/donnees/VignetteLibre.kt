/*
 * Draws a 512-pixel square fallback icon in code: a background tinted from the given hue, centered
 * bold white initials, and a dark rounded badge with a small label near the bottom right.
 */
package fr.talraria.acemymusic.donnees

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import fr.talraria.acemymusic.coeur.SourcesLibres

/** Vignette de repli pour une antenne libre.
 *
 *  - fond à la teinte fournie par [SourcesLibres.Vignette] ;
 *  - initiales en gras blanc au centre ;
 *  - badge « ♪ libre » en bas à droite. */
object VignetteLibre {

    /** Côté en px. */
    const val COTE = 512

    fun dessiner(v: SourcesLibres.Vignette): Bitmap {
        val s = COTE
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // Fond à la teinte de l'antenne.
        c.drawColor(Color.HSVToColor(floatArrayOf(v.teinte.toFloat(), 0.45f, 0.50f)))

        // Les initiales, en gras blanc, centrées.
        val texte = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            textSize = s * 0.36f
        }
        // Ascent is negative, so subtracting half of descent+ascent moves the baseline below the
        // middle, which centers the glyphs vertically.
        val centreY = s / 2f - (texte.descent() + texte.ascent()) / 2f
        c.drawText(v.initiales, s / 2f, centreY, texte)

        // Badge « ♪ libre » en bas à droite.
        val etiquette = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(200, 0, 0, 0)
        }
        // The badge spans 56 to 95% of the width and 82 to 95% of the height, about 200×67 px at
        // 512.
        val badge = RectF(s * 0.56f, s * 0.82f, s * 0.95f, s * 0.95f)
        c.drawRoundRect(badge, 18f, 18f, etiquette)
        // Copying texte keeps the white color, bold face and centered alignment, and only the size
        // shrinks to about 38 px.
        val libelle = Paint(texte).apply { textSize = s * 0.075f }
        val yLib = badge.centerY() - (libelle.descent() + libelle.ascent()) / 2f
        c.drawText("♪ libre", badge.centerX(), yLib, libelle)
        return bmp
    }
}
