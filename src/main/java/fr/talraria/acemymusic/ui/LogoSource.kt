/*
 * Draws a source's logo inside a slot whose size the caller sets. Sources recognised by
 * MaRadio.estMaRadio get a bundled drawable and stop there. Every other source gets a
 * surface-coloured box with rounded top corners. Inside it, Coil loads the logo URL, and a tile of
 * initials stands in when there is no logo, while loading and on error.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.coeur.MaRadio
import fr.talraria.acemymusic.coeur.SourceLecture

/**
 * Logo (ou repli tuile initiales) d'une source. Pour Ma Radio, c'est le logo local embarqué ;
 * les autres chargent leur logo depuis l'URL (Coil).
 */
@Composable
fun LogoSource(s: SourceLecture, modifier: Modifier) {
    if (MaRadio.estMaRadio(s.id)) {
        Image(
            painter = painterResource(R.drawable.ma_radio),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
        // Returning here keeps the surface box below from also being emitted over the bundled
        // image.
        return
    }
    // The tile is kept as a composable lambda so that all three fallback cases draw the same
    // content.
    val tuile = @Composable {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            // Empty pieces from repeated spaces are dropped, so "Radio  nova jazz" gives "RN". A
            // blank name gives an empty text.
            val initiales = s.nom.split(' ').filter { it.isNotEmpty() }
                .take(2).joinToString("") { it.take(1).uppercase() }
            Text(initiales, color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.headlineMedium)
        }
    }
    // Le slot a un fond de surface et le logo a un padding, pour que les logos sombres se détachent.
    Box(modifier = modifier
        .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
        .background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.TopStart) {
        // Copying the property to a local lets the null check smart-cast it for the model
        // argument.
        val logo = s.logo
        if (logo == null) tuile() else SubcomposeAsyncImage(
            model = logo,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(6.dp),
            loading = { tuile() },
            error = { tuile() },
            contentScale = ContentScale.Fit
        )
    }
}
