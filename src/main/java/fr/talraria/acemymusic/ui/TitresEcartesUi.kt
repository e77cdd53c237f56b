/*
 * Builds the lazy-grid section listing tracks excluded from every mood: a full-width header with a
 * back button, an explanation and an undoable "restore all" button, then one card per excluded
 * track. detailEcartes works through StockHumeurs. Restore all snapshots stock.exclusions, calls
 * toutRetablir(null), and hands that snapshot to restaurer as the undo action. Each row is drawn
 * by LigneExclu, which takes its date verb and restore callback from the caller.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.Ecartes
import fr.talraria.acemymusic.coeur.LibellesListes
import fr.talraria.acemymusic.coeur.TitreEcarte
import fr.talraria.acemymusic.donnees.StockHumeurs
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Format court d'une date (locale fr). */
private val JOUR = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRANCE)

/**
 * Le détail des titres exclus de toutes les humeurs : retour aux listes,
 * « tout rétablir » (annulable), puis une ligne par titre exclu avec son
 * bouton pour le rétablir.
 */
fun LazyGridScope.detailEcartes(
    liste: List<TitreEcarte>,
    retour: () -> Unit,
    stock: StockHumeurs,
    modele: RadiosViewModel?,
) {
    pleineLargeur {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = retour, modifier = Modifier.testTag("retour-listes")) {
                Text("Retour aux listes")
            }
            Text("Exclus de toutes les humeurs", style = MaterialTheme.typography.titleMedium)
            // An empty list gets text saying that per-mood exclusion only removes a track from the
            // mood being played. Otherwise the count is worded by LibellesListes.titres.
            Text(
                if (liste.isEmpty()) {
                    "Aucun titre exclu de toutes les humeurs : « Pas pour cette humeur » n'écarte " +
                        "un titre que de l'humeur jouée."
                } else {
                    "${LibellesListes.titres(liste.size)} : aucune humeur de Mon mix ne les " +
                        "propose, ni la musique d'attente."
                },
                style = MaterialTheme.typography.bodySmall,
            )
            if (liste.isNotEmpty()) {
                // The button only appears when there is something to restore.
                Button(
                    onClick = {
                        val avant = stock.exclusions.value
                        stock.toutRetablir(null)
                        modele?.messageAnnulable(
                            "${LibellesListes.titres(liste.size)} rétabli" +
                                if (liste.size > 1) "s." else ".",
                        ) {
                            stock.restaurer(avant)
                        }
                    },
                    modifier = Modifier.testTag("tout-retablir"),
                ) {
                    Text("Tout rétablir")
                }
            }
        }
    }
    // Rows come in the order returned by Ecartes.recents. Each row key and the key passed to
    // reintegrerPartout are built with the same Ecartes.cle(artiste, titre), so the tapped row
    // maps to the entry the stock re-admits.
    items(Ecartes.recents(liste), key = { Ecartes.cle(it.artiste, it.titre) }) { t ->
        LigneExclu(t, verbe = "exclu le ") { stock.reintegrerPartout(Ecartes.cle(t.artiste, t.titre)) }
    }
}

/** Une ligne de titre écarté : titre, artiste · date, rétablir. */
@Composable
fun LigneExclu(t: TitreEcarte, verbe: String, retablir: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().testTag("titre-exclu")) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all the width left over by the button, so the button
            // keeps its natural size.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    t.titre,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Only present parts are joined with " · ". A blank artist is dropped, and a null
                // le drops the date, so a track with neither shows an empty line.
                Text(
                    buildList {
                        t.artiste.takeIf { it.isNotBlank() }?.let { add(it) }
                        // le is read as epoch seconds, shown in the device's time zone with the
                        // French short pattern and prefixed by the caller's verb.
                        t.le?.let { add(verbe + Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).format(JOUR)) }
                    }.joinToString(" · "),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            TextButton(onClick = retablir, modifier = Modifier.testTag("retablir-titre")) {
                // The icon has no description because the "Rétablir" label next to it already
                // names the action.
                Icon(Icons.Filled.Restore, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(4.dp))
                Text("Rétablir")
            }
        }
    }
}
