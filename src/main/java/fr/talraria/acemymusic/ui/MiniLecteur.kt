package fr.talraria.acemymusic.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.coeur.SourceLecture
import fr.talraria.acemymusic.lecture.EtatLecture
import fr.talraria.acemymusic.ui.corriger.BoutonCorrigerLecture

// Largeur de la barre à partir de laquelle le bouton de correction du titre s'affiche.
internal val LARGEUR_CORRIGER = 480.dp

/**
 * La barre de lecture : la jaquette, le titre, l'artiste et le nom de la station ; un
 * bouton pause/lecture et un bouton d'arrêt. Un clic dans la barre ouvre l'écran de
 * lecture.
 *
 * Sur un écran large (≥ [LARGEUR_CORRIGER]), le bouton de correction du titre de la
 * plage en cours s'affiche aussi dans la barre.
 */
@Composable
fun MiniLecteur(
    s: SourceLecture,
    lecture: EtatTelecommande,
    onOuvrir: () -> Unit,
    onBasculer: () -> Unit,
    onArreter: () -> Unit,
) {
    // Le titre et la jaquette en cours ne valent pour cette station que si leur
    // stationId correspond.
    val titreCourant by EtatLecture.titre.collectAsStateWithLifecycle()
    val jaquetteCourante by EtatLecture.jaquette.collectAsStateWithLifecycle()
    Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 3.dp) {
        // BoxWithConstraints : le bouton de correction du titre ne s'affiche que si la
        // barre est assez large.
        BoxWithConstraints {
        val large = maxWidth >= LARGEUR_CORRIGER
        Row(
            Modifier
                .clickable(onClickLabel = "Ouvrir l'écran de lecture", onClick = onOuvrir)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val titre = titreCourant?.takeIf { it.stationId == s.id }?.titre
            // The cover must belong to both this station and the track shown, matched by cle;
            // otherwise a cover left over from the previous track would sit next to the new title.
            val jaquette = jaquetteCourante
                ?.takeIf { it.stationId == s.id && it.cle == titre?.cle }
                ?.jaquette
            // With no matching cover, the title's own pochette URL is used, and it may be null
            // too.
            val urlJaquette = jaquette?.url ?: titre?.pochette
            Jaquette(urlJaquette, s, Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)))
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // The branch order matters: loading wins over a known title, and the station name
                // stands in while playing with no title yet.
                val ligneTitre = when {
                    lecture.attente -> "Chargement…"
                    titre != null -> titre.titre
                    lecture.joue -> s.nom
                    else -> "En pause"
                }
                Text(
                    ligneTitre,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                // An empty artist is dropped with the null one, so the line never starts with a
                // lone " · ". For example, artist "A" gives "A · <station name>", and an empty
                // artist gives just the station name.
                val artiste = titre?.artiste?.takeIf { it.isNotEmpty() }
                val ligneDessous = listOfNotNull(artiste, s.nom).joinToString(" · ")
                Text(
                    ligneDessous,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only a title from this station passes its file on; for any other station the button
            // gets null.
            if (large) BoutonCorrigerLecture(titreCourant?.takeIf { it.stationId == s.id }?.fichier, true)
            IconButton(onClick = onBasculer) {
                // The icon shows the action a tap performs, so Pause appears while playing.
                if (lecture.joue) Icon(painterResource(R.drawable.ic_pause), contentDescription = "Pause")
                else Icon(Icons.Filled.PlayArrow, contentDescription = "Reprendre")
            }
            IconButton(onClick = onArreter) {
                Icon(painter = painterResource(R.drawable.ic_stop), contentDescription = "Arrêter")
            }
        }
        }
    }
}
