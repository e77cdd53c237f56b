package fr.talraria.acemymusic.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.SuiviTagsEnLecture
import fr.talraria.acemymusic.lecture.EtatLecture
import kotlinx.coroutines.delay

/**
 * Reflète en direct le suivi des tags ([SuiviTagsEnLecture]) lorsqu'il concerne [index].
 * Rien tant qu'aucun suivi ne concerne cet index, ni pour un état [SuiviTagsEnLecture.Trouve].
 * Un état final s'efface tout seul au bout de 10 s.
 */
@Composable
fun LigneSuiviTags(index: Long?) {
    val suivi by EtatLecture.suiviTags.collectAsStateWithLifecycle()
    val concerne = suivi?.takeIf { it.first == index }?.second ?: return
    if (concerne is SuiviTagsEnLecture.Trouve) return

    // Keyed on concerne, so every new state starts visible again and a new final state gets its
    // own 10 s before hiding.
    var visible by remember(concerne) { mutableStateOf(true) }
    LaunchedEffect(concerne) {
        // If concerne changes within the 10 s, this effect is cancelled and the old state's hide
        // never fires.
        if (SuiviTagsEnLecture.`final`(concerne)) { delay(10_000); visible = false }
    }
    if (!visible) return

    // Tic (1 s) uniquement tant qu'une attente n'a pas expiré : dès que le compte à rebours
    // tombe à zéro (ou que l'état n'est plus une attente), le tic s'arrête — pas de timer
    // immortel.
    var maintenant by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(concerne) {
        // The loop ends once maintenant reaches concerne.a. maintenant is not keyed on concerne,
        // so a new state starts from the last tick's value.
        while (concerne is SuiviTagsEnLecture.Attente && maintenant < concerne.a) {
            delay(1_000)
            maintenant = System.currentTimeMillis()
        }
    }

    val couleur = if (concerne is SuiviTagsEnLecture.Trouve) MaterialTheme.colorScheme.primary
                  else MaterialTheme.colorScheme.onSurfaceVariant
    Text(
        text = concerne.libelle(maintenant),
        style = MaterialTheme.typography.labelSmall,
        color = couleur,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        textAlign = TextAlign.Center,
        // Repère de test : suit l'état (son code), pas le libellé (qui défile à chaque tic).
        modifier = Modifier.testTag("suivi-tags-${concerne.code}"),
    )
}
