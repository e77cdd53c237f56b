/*
 * Three Compose pieces drive a pass over tracks whose tags have not yet been checked.
 * CarteTagsNonControles shows how many remain and hands an ordered id list to
 * ParcoursControle.commencer. While a pass is active for the current id, BandeauParcoursControle
 * shows the remaining count with Next and Stop. BoutonTagsVerifies shows why the track counts as
 * checked, marks or unmarks it through app.controles.verifier, and moves the pass forward. Both
 * the banner and the button recompute their text whenever the app.controles.verifies flow changes.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.TagsControles
import fr.talraria.acemymusic.coeur.TriFiches

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parcours de contrôle des tags depuis les morceaux déjà écoutés :
 * décompte + commencer/suivant/arrêter, bouton « tags vérifiés »
 * (à chaque validation : raison du classement).
 */
@Composable
fun CarteTagsNonControles() {
    val app = LocalContext.current.getRadios()
    val fiches by app.locaux.fiches.collectAsStateWithLifecycle()
    val nonControles by app.controles.nonControlesFlux.collectAsStateWithLifecycle()
    // Corrections chargées ici aussi : le décompte en tient compte
    LaunchedEffect(Unit) { app.corrections.charger() }
    // null = décompte en cours ; l'ordre (tri par lectures) n'est calculé
    // qu'au clic sur Commencer
    val restants = nonControles
    // The lambda keeps the fiches whose id is still unchecked and sorts them by artist through
    // biblio(). TagsControles.trierEcoutes then reorders them by their lectures count, and only
    // the ids are kept. It reads the fiches snapshot from the current composition.
    val ordre: (() -> List<Long>)? =
        if (restants == null) null
        else {
            { TagsControles.trierEcoutes(TriFiches.parArtiste(fiches.values.filter { it.id in restants }.map { it.biblio() })) { it.lectures }.map { it.id } }
        }
    // The count is null while the unchecked list is still being computed. This gives three cases:
    // null, zero, or a positive count.
    val nombre = nonControles?.size
    // The card is dimmed only when the count is exactly 0. While loading, it looks the same as
    // when work remains.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("carte-non-controles"),
        colors = if (nombre == null || nombre != 0) CardDefaults.cardColors()
        else CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(
            Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                when {
                    nombre == null -> "…"
                    // The count is formatted with French digit grouping, so 12345 shows as "12
                    // 345", using the French grouping character.
                    nombre != 0 -> "%,d".format(Locale.FRANCE, nombre)
                    else -> "✓"
                },
                color = if (nombre == null || nombre != 0) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text("fichiers aux tags non contrôlés", style = MaterialTheme.typography.bodySmall)
            // The Start button appears only for a positive count. A non-null count implies
            // restants was non-null, so ordre is set whenever the button can be clicked.
            if (nombre != null && nombre > 0)
                FilledTonalButton(
                    { if (ordre != null) ParcoursControle.commencer(app, ordre()) },
                    Modifier.testTag("commencer-controle"),
                ) { Text("Commencer") }
            else if (nombre == 0)
                Text(
                    "rien à faire", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            // This hint is shown only alongside the Start button, and it describes the order the
            // lambda produces.
            if (nombre != null && nombre > 0)
                Text(
                    "Les plus écoutés dans Mon mix d'abord.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
        }
    }
}

/** Barre du lecteur : progression + suivant/arrêter,
 *  invisible hors d'un parcours repéré par [id] */
@Composable
fun BandeauParcoursControle(id: Long, retour: () -> Unit) {
    // The function returns before creating any remembered state, so nothing is composed unless a
    // pass is running for this id.
    if (!ParcoursControle.actif(id)) return
    val app = LocalContext.current.getRadios()
    val verifies by app.controles.verifies.collectAsStateWithLifecycle()
    // The count starts at 0 until the first background computation finishes. Until then, the label
    // briefly reads "0 restant".
    var restants by remember { mutableIntStateOf(0) }
    // The count is recomputed off the main thread whenever the id changes or a track's verified
    // state changes.
    LaunchedEffect(id, verifies) {
        restants = withContext(Dispatchers.Default) { ParcoursControle.restants(app, id) }
    }
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier.fillMaxWidth().testTag("parcours-controle"),
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The plural "s" is added only when more than one track remains, so both 0 and 1 stay
            // singular.
            Text(
                "Contrôler les suivants · $restants restant${if (restants > 1) "s" else ""}",
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
            )
            // When suivant returns false, the pass cannot move on, so the player is left through
            // retour.
            TextButton(
                { if (!ParcoursControle.suivant(app, id)) retour() },
                Modifier.testTag("parcours-suivant"),
            ) { Text("Suivant") }
            // The pass is ended before leaving, so the banner is not shown for the track that gets
            // opened next.
            TextButton(
                { ParcoursControle.arreter(); retour() },
                Modifier.testTag("parcours-arreter"),
            ) { Text("Arrêter") }
        }
    }
}

/** Bouton « tags vérifiés » (ou « plus vérifiés ») + raison du classement,
 *  pour le morceau en lecture */
@Composable
fun BoutonTagsVerifies(id: Long, retour: () -> Unit) {
    val app = LocalContext.current.getRadios()
    val fiches by app.locaux.fiches.collectAsStateWithLifecycle()
    val verifies by app.controles.verifies.collectAsStateWithLifecycle()
    val entrees by app.corrections.entrees.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { app.corrections.charger() }
    // If the id has no entry in the local fiches, the composable renders nothing. The remembered
    // reason and the effects below are then never created.
    val indexe = fiches[id] ?: return
    // A null reason means the track is not classed as checked, and the label falls back to "Tags
    // non contrôlés".
    var raison by remember { mutableStateOf<String?>(null) }
    // Recalculée à chaque vérification et à chaque changement des corrections
    LaunchedEffect(indexe, verifies, entrees) {
        // The reason is recomputed on a background dispatcher. It reruns whenever the fiche, the
        // verified set or the loaded corrections change.
        raison = withContext(Dispatchers.Default) {
            app.controles.raison(indexe)
        }
    }
    Card(
        Modifier.fillMaxWidth().testTag("controle-tags"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(
            Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The reason is used as a key into TagsControles.LIBELLES to get the text shown after
            // the prefix.
            Text(
                raison?.let { "Tags contrôlés : ${TagsControles.LIBELLES[it]}" }
                    ?: "Tags non contrôlés",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.testTag("raison-controle"),
            )
            // A non-null result from verifies.de means the track is already marked as checked, so
            // the opposite action is offered.
            if (verifies.de(indexe) != null) {
                OutlinedButton(
                    { app.controles.verifier(id, false) },
                    Modifier.testTag("tags-non-verifies"),
                ) { Text("Plus vérifiés") }
            } else {
                // The track is marked as checked before the pass moves on. The count and reason
                // effects therefore see the new state.
                Button(
                    { app.controles.verifier(id, true)
                      // The pass advances only if one is active for this id. If there is no next
                      // track, the player is left through retour.
                      if (ParcoursControle.actif(id) && !ParcoursControle.suivant(app, id))
                          retour() },
                    Modifier.testTag("tags-verifies"),
                ) { Text("Tags vérifiés") }
            }
            Text(
                "Rien n'est écrit dans le fichier : il sort de la liste « Non contrôlés ».",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
