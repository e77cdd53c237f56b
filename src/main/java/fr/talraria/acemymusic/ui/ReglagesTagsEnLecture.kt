/*
 * Shows a settings card with one switch bound to the tagsEnLecture setting obtained through
 * getRadios(), with a text explaining what the setting does.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios

@Composable
fun CarteTagsEnLecture() {
    val reglage = LocalContext.current.getRadios().tagsEnLecture
    // The switch state comes from the actif flow, collected only while the lifecycle is at least
    // STARTED, so the switch redraws when actif emits, not directly on tap.
    val actif by reglage.actif.collectAsStateWithLifecycle()
    Carte("Tags et pochette du morceau en cours") {
        // Taps go straight to reglage::changer, and no local state is kept here.
        Interrupteur("Récupérer automatiquement les tags et la pochette", actif, reglage::changer)
        Text(
            "Après 15 s d'écoute d'un fichier sans tags connus ni identifiants, la meilleure " +
                "proposition fiable (mêmes sources et même barème que « Corriger les tags ») " +
                "est rangée dans l'appli et affichée par la Lecture. Une seule recherche par " +
                "fichier, une requête par seconde au plus à MusicBrainz. Rien n'est écrit dans " +
                "le fichier : le Ménage propose de l'écrire plus tard, sur votre accord.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
