package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

@Composable
fun BlocWikipediaUi(e: EtatFicheTitre) {
    // The loaded value is destructured into res and sujet for the content.
    EtatDuBloc(e.wikipedia, e::reessayerWikipedia) { (res, sujet) ->
        Column { ContenuWikipedia(res, sujet) }
    }
}
