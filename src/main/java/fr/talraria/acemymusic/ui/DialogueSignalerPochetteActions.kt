/*
 * Renders the confirm button of the cover-report dialog, and the `fait` flag chooses which of two
 * buttons it shows. "Signaler" launches a coroutine in `portee` that reports the artist, title,
 * url and selected `motif` through `app.pochettes`; after that, "Choisir la bonne" calls
 * `choisirLaBonne`.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.MotifPochette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DialogueSignalerPochetteActions(
    app: RadiosApp,
    fait: MutableState<Boolean>,
    motif: MutableState<MotifPochette>,
    portee: CoroutineScope,
    artiste: String,
    titre: String,
    url: String,
    choisirLaBonne: () -> Unit,
) {
    if (fait.value) {
        TextButton(onClick = choisirLaBonne) { Text("Choisir la bonne") }
    } else {
        TextButton(
            onClick = {
                portee.launch {
                    app.pochettes.signaler(artiste, titre, url, motif.value)
                    // Set only after `signaler` returns, so if it throws, `fait` stays false and
                    // the button keeps offering "Signaler".
                    fait.value = true
                }
            },
        ) { Text("Signaler") }
    }
}
