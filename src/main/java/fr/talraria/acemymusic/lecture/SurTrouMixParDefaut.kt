package fr.talraria.acemymusic.lecture

import androidx.media3.common.MediaItem

/** Rappel par défaut : rien pour l'item. */
internal val surTrouMixParDefaut: (MediaItem) -> Nothing? = { null }
