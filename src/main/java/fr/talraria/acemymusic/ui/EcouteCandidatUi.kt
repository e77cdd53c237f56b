/*
 * Draws the Compose controls for previewing an indexed audio file and for associating it once it
 * has been heard. Playback state comes from two LecteurExtrait flows, collected with lifecycle
 * awareness so that each change recomposes the buttons. ecoutes tells whether a file has been
 * heard, and enCours tells which file is playing. The id-only BoutonsEcoute looks the file up and
 * hands its fields to the full overload. BoutonAssocierApresEcoute combines the heard state with
 * the suggestion source to decide whether association is allowed.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.EcouteCandidat
import fr.talraria.acemymusic.coeur.SuggestionsAssociation
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.lecture.LecteurExtrait

/** Indique si le fichier a déjà été écouté. */
@Composable
fun fichierEcoute(id: Long): Boolean = LecteurExtrait.ecoutes
    .collectAsStateWithLifecycle().value.contains(id)

/** Boutons d'écoute d'un fichier indexé, retrouvé par son identifiant. */
@Composable
fun BoutonsEcoute(
    id: Long,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val contexte = LocalContext.current
    // When retrouver finds no file for the id, the composable returns early and draws nothing.
    val candidat = getRadios(contexte).locaux.retrouver(id) ?: return
    BoutonsEcoute(
        id = candidat.id,
        uri = candidat.uri,
        dureeMs = candidat.dureeMs,
        nom = candidat.nom,
        modifier = modifier,
        compact = compact,
    )
}

/**
 * Boutons d'écoute d'un fichier : lecture ou arrêt, puis, pendant l'écoute,
 * retour au début et avance de 30 secondes.
 */
@Composable
fun BoutonsEcoute(
    id: Long,
    uri: String,
    dureeMs: Long,
    nom: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val contexte = LocalContext.current
    val fichier = EcouteFichier(id, uri, dureeMs, nom)
    // The playing value is compared with LecteurExtrait.idFichier(id), not with the raw id, so
    // only the row of the file currently playing shows the stop and seek controls.
    val enCours = LecteurExtrait.enCours.collectAsStateWithLifecycle().value ==
        LecteurExtrait.idFichier(id)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is computed once and used by both toggle variants, so the accessibility
        // description always matches what a tap will do.
        val action = if (enCours) "Arrêter l'écoute de ${fichier.nom}"
        else "Écouter ${fichier.nom} à partir de 0:20"
        // The wide "Écouter" text button is used only when idle and not compact. Otherwise a 40 dp
        // round button showing ▶ or ■ takes its place. Both variants carry the tag "ecouter-<id>",
        // so a test finds the toggle in every state.
        if (!enCours && !compact) {
            TextButton(
                onClick = {
                    LecteurExtrait.basculerFichier(
                        contexte,
                        fichier.id,
                        fichier.uri,
                        fichier.dureeMs
                    )
                },
                modifier = Modifier
                    .testTag("ecouter-${fichier.id}")
                    .semantics {
                        contentDescription = action
                    },
                contentPadding = PaddingValues(horizontal = 6.dp),
            ) { Text("Écouter") }
        } else {
            PetitBouton(
                if (enCours) "■" else "▶",
                action,
                "ecouter-${fichier.id}"
            ) {
                // The same basculerFichier call serves both to start and to stop. It receives no
                // flag, so LecteurExtrait's own state decides which happens.
                LecteurExtrait.basculerFichier(
                    contexte,
                    fichier.id,
                    fichier.uri,
                    fichier.dureeMs
                )
            }
        }
        // These tags have no id suffix, unlike the toggle tag. They can stay unique only while a
        // single row is in the playing state.
        if (enCours) {
            PetitBouton(
                "⏪",
                "Écouter depuis le début",
                "ecouter-debut"
            ) { LecteurExtrait.auDebut() }
            PetitBouton(
                "⏩",
                "30 secondes plus loin",
                "ecouter-plus30"
            ) {
                LecteurExtrait.plusTrente()
            }
        }
    }
}

/**
 * Bouton d'association, actif seulement si EcouteCandidat l'autorise pour la
 * source et l'état d'écoute du fichier.
 */
@Composable
fun BoutonAssocierApresEcoute(
    id: Long,
    source: SuggestionsAssociation.Source?,
    texte: String,
    filled: Boolean,
    modifier: Modifier = Modifier,
    agir: () -> Unit,
) {
    val ecoute = fichierEcoute(id)
    // The rule itself lives in EcouteCandidat, so a null source or an unheard file may or may not
    // block the button depending on that code.
    val associable = EcouteCandidat.associable(source, ecoute)
    // The extra state description is set only while the button is disabled, so screen readers are
    // told why it cannot be pressed.
    val annonce = modifier.semantics(mergeDescendants = false) {
        if (!associable) {
            stateDescription = "Écoutez le fichier avant de l'associer"
        }
    }
    // The filled and outlined variants share the same handler, enabled flag, padding and
    // single-line text. The flag changes only their look.
    if (filled) {
        Button(
            onClick = agir,
            modifier = annonce,
            enabled = associable,
            contentPadding = ButtonDefaults.TextButtonContentPadding,
        ) { Text(texte, maxLines = 1) }
    } else {
        OutlinedButton(
            onClick = agir,
            modifier = annonce,
            enabled = associable,
            contentPadding = ButtonDefaults.TextButtonContentPadding,
        ) { Text(texte, maxLines = 1) }
    }
}

@Composable
private fun PetitBouton(
    texte: String,
    description: String,
    tag: String,
    onClick: () -> Unit,
) {
    // The clip comes before clickable, so the touch ripple stays inside the circle. The semantics
    // give the plain Box a button role and a spoken description, because the glyph alone says
    // nothing useful.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .testTag(tag)
            .semantics {
                contentDescription = description
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) { Text(text = texte, color = MaterialTheme.colorScheme.primary) }
}
