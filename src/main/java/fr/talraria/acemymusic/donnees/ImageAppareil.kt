package fr.talraria.acemymusic.donnees

import java.io.File

/**
 * Une image disponible sur l'appareil, avec sa source et son fichier local.
 * @param url URL d'origine de l'image si connue.
 */
data class ImageAppareil(
    val cle: String,
    val source: String,
    val artiste: String = "",
    val titre: String = "",
    val url: String? = null,
    val le: Long = 0,
    val fichier: File,
)
