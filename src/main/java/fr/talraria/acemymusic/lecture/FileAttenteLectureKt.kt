@file:JvmName("FileAttenteLectureKt")

package fr.talraria.acemymusic.lecture

import android.os.Bundle
import androidx.media3.common.MediaItem

/** `true` quand le morceau porte la marque « demandé » dans ses extras. */
fun MediaItem.demandeALaMain(): Boolean =
    mediaMetadata.extras?.getBoolean("fr.talraria.acemymusic.EN_FILE") == true

/** Copie du morceau, marquée ou non comme demandée dans ses extras. */
fun MediaItem.marqueDemande(oui: Boolean = true): MediaItem {
    // The extras are copied into a new Bundle, so the extras of the original item are left
    // unchanged.
    val bundle = Bundle(mediaMetadata.extras ?: Bundle.EMPTY)
        .apply { putBoolean("fr.talraria.acemymusic.EN_FILE", oui) }
    // A MediaItem is immutable, so a marked copy is built.
    return buildUpon().setMediaMetadata(
        mediaMetadata.buildUpon().setExtras(bundle).build()
    ).build()
}
