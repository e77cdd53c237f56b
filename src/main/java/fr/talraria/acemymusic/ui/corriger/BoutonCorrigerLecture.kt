/*
 * Decides which single shortcut, if any, the playback screens show toward the correction screen,
 * and draws it. BoutonCorrigerLecture tries three cases in order and stops at the first that
 * applies: known tags that differ from the file's record, a tidy-up pending for this same file in
 * EtatLecture.rangement, then fichierABesoinDeCorrection. All inputs are StateFlows reached
 * through getRadios and collected with lifecycle awareness, so a change in any of them recomposes
 * the button. Every button opens the screen through Navigation.corriger; the tidy-up one first
 * presets the file's draft.
 */
package fr.talraria.acemymusic.ui.corriger

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.AnneeOriginale
import fr.talraria.acemymusic.coeur.CorrectionProposee
import fr.talraria.acemymusic.coeur.EtapesCorriger
import fr.talraria.acemymusic.coeur.menage.ReglesOperations
import fr.talraria.acemymusic.donnees.DepotControlesTags
import fr.talraria.acemymusic.lecture.EtatLecture
import fr.talraria.acemymusic.ui.BrouillonsCorriger
import fr.talraria.acemymusic.ui.Navigation

/**
 * Indique si le morceau indexé [fichierId] appelle une correction de ses tags,
 * en tenant compte des corrections déjà faites et des identifications connues.
 */
@Composable
fun fichierABesoinDeCorrection(fichierId: Long?): Boolean {
    if (fichierId == null) return false
    val contexte = LocalContext.current
    val dependances = contexte.getRadios()
    // Both version counters are used only as remember keys below, so the proposal is recomputed
    // when either log changes, even though the journal itself is read through toutes().
    val versionCorrections by dependances.corrections.versionJournal.collectAsStateWithLifecycle()
    val versionJournal by dependances.journal.version.collectAsStateWithLifecycle()
    val fiches by dependances.locaux.fiches.collectAsStateWithLifecycle()
    val entrees by dependances.corrections.entrees.collectAsStateWithLifecycle()
    // Keyed on Unit, the load starts once when this enters composition, not on each recomposition,
    // and it starts even if the record is missing below.
    LaunchedEffect(Unit) {
        dependances.corrections.charger()
    }
    val fiche = fiches[fichierId] ?: return false
    // Recomputed only when the record, either version or this file's own entry changes; entries
    // for other files do not trigger it.
    return remember(fiche, versionCorrections, versionJournal, entrees[fichierId]) {
        // The second argument is the negation of jamaisCorrige, checked over the whole journal for
        // this id.
        val corrige = CorrectionProposee.corrige(
            entrees[fichierId],
            !ReglesOperations.jamaisCorrige(dependances.journal.toutes(), fichierId)
        )
        // Une lecture impossible des identifications revient à n'en connaître aucune.
        val identifies = runCatching { dependances.rangement.identifications().keys }
            .getOrDefault(emptySet())
        val parEmpreinte = DepotControlesTags.parEmpreinte(fiche, identifies)
        // The record's modifie value is multiplied by 1000 before anneeMax; for example 1 700 000
        // 000 becomes 1 700 000 000 000.
        CorrectionProposee.proposer(
            fiche.biblio(),
            corrige,
            fiche.ids().identifie,
            parEmpreinte,
            anneeMax = AnneeOriginale.anneeMax(fiche.modifie * 1000)
        )
    }
}

/**
 * Accès unique à l'écran de correction / rangement depuis les écrans de
 * lecture. Le libellé change selon le besoin réel (tags modifiés, rangement
 * proposé, tags à corriger), et se tait s'il n'y en a aucun.
 *
 * @param compact affiche un simple bouton texte plutôt qu'un bouton plein.
 */
@Composable
fun BoutonCorrigerLecture(
    fichierId: Long?,
    compact: Boolean = false
) {
    if (fichierId == null) return
    val contexte = LocalContext.current
    val dependances = contexte.getRadios()
    val tags by dependances.tagsConnus.tous.collectAsStateWithLifecycle()
    val fiches by dependances.locaux.fiches.collectAsStateWithLifecycle()
    // Yields null when no known tags exist for this id, which rules out the first case below.
    val tagsConnus = remember(tags, fiches[fichierId]) {
        if (tags.containsKey(fichierId)) dependances.tagsConnus.de(fichierId) else null
    }
    val fiche = fiches[fichierId]
    // Stays empty when either the known tags or the record is missing, so the first case cannot
    // fire.
    val changements = remember(tagsConnus, fiche) {
        if (tagsConnus != null && fiche != null) {
            dependances.tagsConnus.changements(fiche, tagsConnus)
        } else {
            emptyList()
        }
    }
    // Priorité aux tags modifiés depuis la dernière lecture.
    if (tagsConnus != null && changements.isNotEmpty()) {
        val modifier = Modifier.testTag("modifier-tags-lecture")
        // The compact form uses a text button with a shorter label; both variants carry the same
        // test tag and destination.
        if (compact) {
            TextButton(onClick = { Navigation.corriger(fichierId) }, modifier = modifier) {
                Text("Tags modifiés", maxLines = 1)
            }
        } else {
            Button(onClick = { Navigation.corriger(fichierId) }, modifier = modifier) {
                Text("Tags modifiés depuis la dernière lecture", maxLines = 1)
            }
        }
        // Returning here means the later cases are never evaluated, so the tidy-up state is not
        // collected in this composition.
        return
    }
    val rangement by EtatLecture.rangement.collectAsStateWithLifecycle()
    // Only a pending tidy-up for this exact file counts: with rangement holding (5, x) and
    // fichierId 7, aRanger is null.
    val aRanger = rangement?.takeIf { it.first == fichierId }?.second
    if (fiche != null && aRanger != null) {
        val modifier = Modifier.testTag("ranger-lecture")
        // Le rangement passe directement à l'étape d'écriture, renommage et déplacement compris.
        val action = {
            val entree = BrouillonsCorriger.pour(fichierId)
            entree.etape = EtapesCorriger.Etape.ECRIRE
            entree.renommer = true
            entree.ranger = true
            Navigation.corriger(fichierId)
        }
        if (compact) {
            TextButton(onClick = action, modifier = modifier) {
                Text("Ranger", maxLines = 1)
            }
        } else {
            // The full form stacks the button over a description built from the file name and
            // folder, cut to two lines with an ellipsis.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                FilledTonalButton(onClick = action, modifier = modifier) {
                    Text("Ranger…", maxLines = 1)
                }
                Text(
                    aRanger.libelle(fiche.nom, fiche.dossier),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        return
    }
    // The correction check, and thus the correction loading, only runs when neither earlier case
    // applies; no need means nothing is drawn.
    if (!fichierABesoinDeCorrection(fichierId)) return
    val modifier = Modifier.testTag("corriger-lecture")
    // The compact label drops the trailing ellipsis, giving "Corriger les tags", while the full
    // label gains a pencil prefix.
    if (compact) TextButton(onClick = { Navigation.corriger(fichierId) }, modifier = modifier) { Text("Corriger les tags…".removeSuffix("…"), maxLines = 1) }
    else FilledTonalButton(onClick = { Navigation.corriger(fichierId) }, modifier = modifier) { Text("✎ " + "Corriger les tags…", maxLines = 1) }
}
