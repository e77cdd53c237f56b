package fr.talraria.acemymusic.lecture

import androidx.media3.common.MediaItem
import fr.talraria.acemymusic.coeur.Morceau

/**
 * Convertit chaque morceau de la liste en item lisible via [FileMaRadio.morceauVersItem].
 */
internal suspend fun morceauxVersItems(
    morceaux: List<Morceau>,
    radio: FileMaRadio,
    cle: String,
    nom: String,
): List<MediaItem> = morceaux.map { radio.morceauVersItem(it, cle, nom) }
