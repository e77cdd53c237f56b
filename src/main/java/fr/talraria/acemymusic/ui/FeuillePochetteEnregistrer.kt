/*
 * Saves a cover from a URL for an artist and title, then shows a short toast and calls fermer on
 * success, or writes the failure message into erreur.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp

private suspend fun feuillePochetteEnregistrer(
    app: RadiosApp,
    artiste: String,
    titre: String,
    url: String?,
    c: Context,
    fermer: () -> Unit,
    erreur: MutableState<String?>,
) {
    // The url must be non-null here, because !! throws otherwise.
    app.pochettes.depuisUrl(artiste, titre, url!!, source = "miniature")
        .onSuccess {
            Toast.makeText(c, "Pochette enregistrée sur ce téléphone.", Toast.LENGTH_SHORT).show()
            fermer()
        }
        .onFailure { erreur.value = it.message }
}
