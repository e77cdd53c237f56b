/*
 * Remembers one EtatFicheTitre per artist and title across recompositions, and launches its loads
 * in the composition's coroutine scope.
 */
@file:JvmName("EtatFicheTitreKt")

package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

import fr.talraria.acemymusic.getRadios

@Composable
internal fun rememberEtatFicheTitre(artiste: String, titre: String): EtatFicheTitre {
    val app = getRadios(LocalContext.current)
    val portee = rememberCoroutineScope()
    // Changing the artist or title builds a new state with all three blocks back to EnCours.
    return remember(artiste, titre) { EtatFicheTitre(app, portee, artiste, titre) }
}
