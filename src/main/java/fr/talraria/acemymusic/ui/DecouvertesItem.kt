/*
 * Builds the discovery panel of a grid cell: an optional error line, a row of source chips, a row
 * of category chips and a hint that depends on the source and on whether a Dogmazic key is stored.
 * Every piece of state is a MutableState holder owned by the caller. The chips here, TirageChips
 * and tirer write to those holders and launch draws in portee, and reading .value here recomposes
 * the panel with the results. Picking a source clears the message and draws again at once,
 * reloading Dogmazic genres first when depot reports an entered key.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.decouvertes.Dogmazic
import fr.talraria.acemymusic.coeur.decouvertes.SourceDecouverte
import fr.talraria.acemymusic.coeur.decouvertes.TitreDecouvert
import fr.talraria.acemymusic.donnees.DepotDogmazic
import fr.talraria.acemymusic.donnees.DepotSourcesLibres

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyGridItemScope.DecouvertesItem(
    message: MutableState<String?>,
    source: MutableState<SourceDecouverte>,
    choix: MutableState<String>,
    portee: CoroutineScope,
    libres: DepotSourcesLibres,
    depot: DepotDogmazic,
    tags: MutableState<List<String>>,
    charge: MutableState<Boolean>,
    genres: MutableState<List<Dogmazic.Genre>?>,
    titres: MutableState<List<TitreDecouvert>>,
    cle: State<Set<ServiceCle>>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The error line shows only while message is non-null; a source switch or a draw that
        // returns titles sets it back to null.
        message.value?.let { texte ->
            Text(
                text = texte,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SourcesFiltres(
                source = source,
                choix = choix,
                portee = portee,
                libres = libres,
                depot = depot,
                tags = tags,
                charge = charge,
                genres = genres,
                titres = titres,
                message = message,
            )
        }
        // Dogmazic: fixed entries followed by the genre names; otherwise the library tags
        val tirages =
            if (source.value == SourceDecouverte.DOGMAZIC) {
                // These two labels must match the strings tirer compares against, or they fall
                // through to its genre lookup; while genres is null the row holds only these two
                // entries.
                listOf("Nouveautés", "Au hasard") + genres.value.orEmpty().map { it.nom }
            } else {
                tags.value
            }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TirageChips(
                tirages = tirages,
                choix = choix,
                portee = portee,
                source = source,
                libres = libres,
                depot = depot,
                charge = charge,
                genres = genres,
                titres = titres,
                message = message,
            )
        }
        // The hint depends first on the source and, for Dogmazic, on whether the key set contains
        // ServiceCle.DOGMAZIC; without that key a button leading to key entry is added.
        if (source.value == SourceDecouverte.DOGMAZIC) {
            if (cle.value.contains(ServiceCle.DOGMAZIC)) {
                Text(
                    text = "Genres tirés de votre bibliothèque, puis les plus fournis de Dogmazic. Musique sous licences libres.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Sans compte : nouveautés et albums au hasard. Par genre : avec une clé d'API Dogmazic.",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(
                        onClick = remember {
                            {
                                Navigation.ouvrir(
                                    Destination.cles(
                                        ServiceCle.DOGMAZIC
                                    )
                                )
                            }
                        }
                    ) {
                        boutonLibelle()
                    }
                }
            }
        } else {
            Text(
                text = "Sans compte. Tags tirés des genres de votre bibliothèque ; licence de chaque titre indiquée.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Les puces des sources de découvertes ; changer de source efface le message et tire aussitôt
 * dans la nouvelle source la catégorie choisie, sinon les nouveautés.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.SourcesFiltres(
    source: MutableState<SourceDecouverte>,
    choix: MutableState<String>,
    portee: CoroutineScope,
    libres: DepotSourcesLibres,
    depot: DepotDogmazic,
    tags: MutableState<List<String>>,
    charge: MutableState<Boolean>,
    genres: MutableState<List<Dogmazic.Genre>?>,
    titres: MutableState<List<TitreDecouvert>>,
    message: MutableState<String?>,
) {
    // One chip per SourceDecouverte entry, in declaration order; a chip is selected when it equals
    // source.value.
    SourceDecouverte.entries.forEach { option ->
        FilterChip(
            selected = source.value == option,
            onClick = {
                source.value = option
                message.value = null
                if (option == SourceDecouverte.DOGMAZIC && depot.cleSaisie()) {
                    // Retour à Dogmazic avec la clé : genres rechargés avant le tirage, qui prend
                    // la catégorie choisie, sinon le premier genre ; sur un échec, pas de tirage.
                    portee.launch {
                        // On Echec only message changes: no draw starts, so choix, charge and
                        // titres keep their values from before the switch.
                        when (val issue = depot.genres()) {
                            is DepotDogmazic.Issue.Ok -> {
                                // Genres are stored before tirer so its lookup by name can find
                                // them. With choix "" and genres Jazz, Rock, the draw is "Jazz";
                                // an empty or null list gives "Nouveautés".
                                genres.value = genresOk(depot, issue)
                                tirer(portee, choix, charge, libres, depot, source, genres, titres, message,
                                    choix.value.ifBlank { genres.value?.firstOrNull()?.nom ?: "Nouveautés" })
                            }
                            is DepotDogmazic.Issue.Echec -> message.value = issue.message
                        }
                    }
                } else {
                    // The current category carries over to the new source: with choix "Rock",
                    // switching to ARCHIVE calls libres.archive("Rock"), and a blank choix falls
                    // back to "Nouveautés".
                    tirer(portee, choix, charge, libres, depot, source, genres, titres, message, choix.value.ifBlank { "Nouveautés" })
                }
            },
            label = { Text(option.libelle) },
        )
    }
}

/** Libellé du bouton qui mène à la saisie de la clé Dogmazic. */
@Composable
private fun boutonLibelle() {
    Text("Ajouter une clé")
}
