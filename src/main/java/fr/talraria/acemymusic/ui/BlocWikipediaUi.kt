/*
 * Shows the Wikipedia block of a song's page: the block state and its retry action go to
 * EtatDuBloc, whose content lambda receives the loaded BlocWikipedia and draws it through
 * ContenuWikipedia.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextDecoration
import fr.talraria.acemymusic.coeur.BlocWikipedia

@Composable
fun BlocWikipediaUi(e: EtatFicheTitre) {
    // The retry action is passed as a function reference, so nothing is reloaded here.
    EtatDuBloc(e.wikipedia, e::reessayerWikipedia) { w ->
        Column { ContenuWikipedia(w) }
    }
}

/** Le résumé Wikipédia : titre, résumé, puis le lien vers l'article et sa licence. */
@Composable
private fun ContenuWikipedia(w: BlocWikipedia) {
    val liens = LocalUriHandler.current
    // Title and summary are skipped independently when null.
    w.titre?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
    w.resume?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    // Without a URL the whole source-and-licence line is omitted.
    w.url?.let { url ->
        Text(
            "Wikipédia · ${w.licence}",
            style = MaterialTheme.typography.bodySmall.copy(textDecoration = TextDecoration.Underline),
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.clickable { liens.openUri(url) },
        )
    }
}
