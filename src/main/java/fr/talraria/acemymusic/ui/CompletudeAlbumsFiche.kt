package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.Albums
import fr.talraria.acemymusic.coeur.LigneAlbum
import fr.talraria.acemymusic.getRadios

/** Nombre d'albums dont les pistes sont comptées dès l'ouverture. */
const val ALBUMS_COMPTES_A_L_OUVERTURE = 10

/** Lance le comptage des pistes présentes pour les premiers albums distincts et
 * renvoie l'état des comptages. */
@Composable
fun rememberComptesAlbums(a: Albums): ComptesAlbums {
    val context = LocalContext.current
    val radios = getRadios(context)
    val portee = rememberCoroutineScope()
    // A new value of a starts a fresh set of counts; the scope belongs to this composition, so
    // counts still running are cancelled when it leaves.
    val comptes = remember(a) { ComptesAlbums(radios.albumsComplets, portee) }
    // Runs once per value of a. The first entry goes ahead of the lines so it is always among the
    // ten, and a group seen twice is counted once.
    LaunchedEffect(a) {
        (listOfNotNull(a.premiere) + a.lignes)
            .distinctBy { it.mbidReleaseGroup }
            .take(ALBUMS_COMPTES_A_L_OUVERTURE)
            .forEach(comptes::compter)
    }
    return comptes
}

/**
 * La mention du comptage des pistes d'un album : un bouton tant que le comptage n'a pas
 * eu lieu (ou a échoué), un indicateur pendant le comptage, le résultat une fois fait.
 */
@Composable fun LigneCompteAlbum(
    l: LigneAlbum,
    c: ComptesAlbums,
) {
    val completude = c.comptes[l.mbidReleaseGroup]
    // A null value marks a count in progress, so only key presence tells an album not yet counted
    // apart from one being counted.
    if (!c.comptes.containsKey(l.mbidReleaseGroup)) {
        TextButton(
            onClick = { c.compter(l) },
            modifier = Modifier.testTag("compter-album")
        ) {
            // After a failure the key is removed, so the button comes back and offers a retry.
            Text(
                if (c.echecs[l.mbidReleaseGroup] == true)
                    "MusicBrainz ne répond pas : réessayer"
                else
                    "Compter les pistes présentes"
            )
        }
    } else if (completude == null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                strokeWidth = 1.5.dp
            )
        }
    } else {
        Text(
            text = if (completude.complet) {
                "Complet ✓ (${completude.total} pistes)"
            } else {
                "${completude.libelle} présents"
            },
            modifier = Modifier.testTag("compte-album"),
            color = if (completude.complet) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.labelSmall
        )
    }
}
