package fr.talraria.acemymusic.ui

import java.io.File

/**
 * État d'une pochette : son origine, un détail éventuel, son fichier éventuel et son cache.
 */
data class EtatPochette(
    val origine: String,
    val detail: String?,
    val fichier: File?,
    val cache: String,
)
