/*
 * Shows a chip for each category name and runs the draw behind it. tirer records the category and
 * raises the loading flag at once. It then fetches in a coroutine and publishes the result only if
 * that category is still chosen.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import fr.talraria.acemymusic.coeur.decouvertes.Dogmazic
import fr.talraria.acemymusic.coeur.decouvertes.SourceDecouverte
import fr.talraria.acemymusic.coeur.decouvertes.TitreDecouvert
import fr.talraria.acemymusic.donnees.DepotDogmazic
import fr.talraria.acemymusic.donnees.DepotSourcesLibres

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun FlowRowScope.TirageChips(
    tirages: List<String>,
    choix: MutableState<String>,
    portee: CoroutineScope,
    source: MutableState<SourceDecouverte>,
    libres: DepotSourcesLibres,
    depot: DepotDogmazic,
    charge: MutableState<Boolean>,
    genres: MutableState<List<Dogmazic.Genre>?>,
    titres: MutableState<List<TitreDecouvert>>,
    message: MutableState<String?>,
) {
    tirages.forEach { tirage ->
        FilterChip(
            selected = tirage == choix.value,
            onClick = remember(choix, portee, source, libres, depot, tirage) {
                {
                    tirer(
                        portee,
                        choix,
                        charge,
                        libres,
                        depot,
                        source,
                        genres,
                        titres,
                        message,
                        tirage
                    )
                }
            },
            label = { Text(tirage) },
        )
    }
}

/** Lance un tirage pour la catégorie [nom], selon la source choisie. */
internal fun tirer(
    portee: CoroutineScope,
    choix: MutableState<String>,
    charge: MutableState<Boolean>,
    libres: DepotSourcesLibres,
    depot: DepotDogmazic,
    source: MutableState<SourceDecouverte>,
    genres: MutableState<List<Dogmazic.Genre>?>,
    titres: MutableState<List<TitreDecouvert>>,
    message: MutableState<String?>,
    nom: String,
) {
    // La catégorie est retenue avant le tirage, pour que la puce s'allume même pendant le chargement.
    choix.value = nom
    charge.value = true
    portee.launch {
        // Source is tested first, so ccMixter and Archive get any name, even "Nouveautés". For
        // Dogmazic, a name matching a loaded genre goes to depot.auHasard, and an unknown name or
        // null genres, such as "Rock" before genres load, falls back to auHasardSansCle.
        val issue = when {
            source.value == SourceDecouverte.CCMIXTER -> libres.ccMixter(nom)
            source.value == SourceDecouverte.ARCHIVE -> libres.archive(nom)
            nom == "Nouveautés" -> depot.nouveautes()
            nom == "Au hasard" -> depot.auHasardSansCle()
            else -> genres.value?.firstOrNull { it.nom == nom }?.let { depot.auHasard(it) }
                ?: depot.auHasardSansCle()
        }
        // A newer draw changed choix in the meantime, so this result is dropped and that draw sets
        // titres, message and the loading flag.
        if (choix.value != nom) return@launch
        // Every branch yields a DepotDogmazic.Issue, so results from all three sources share this
        // Ok and Echec handling.
        when (issue) {
            is DepotDogmazic.Issue.Ok -> {
                titres.value = issue.valeur
                message.value = if (issue.valeur.isEmpty()) "Aucun titre pour « $nom »." else null
            }
            is DepotDogmazic.Issue.Echec -> message.value = issue.message
        }
        charge.value = false
    }
}
