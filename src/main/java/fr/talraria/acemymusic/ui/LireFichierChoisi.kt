package fr.talraria.acemymusic.ui

import android.content.Context

/**
 * Lit les métadonnées d'un fichier local choisi via le sélecteur de fichiers.
 */
suspend fun lireFichierChoisi(c: Context, uri: String): FichierChoisi = FichierChoisi.lire(c, uri)
