package fr.talraria.acemymusic.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CompletableDeferred

/** Câblage des accords système dans l'ActivityResult :
 * les PendingIntent sont lancés ici, et suspendent les coroutines via un [AccordSysteme]. */
@Composable
fun rememberAccordSysteme(): AccordSysteme {
    // One-slot array kept across recompositions and shared by the launcher callback and
    // AccordSysteme.
    val attente = remember { arrayOfNulls<CompletableDeferred<Boolean>>(1) }
    // Only RESULT_OK grants; the slot is then cleared so a later result completes nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
        attente[0]?.complete(r.resultCode == Activity.RESULT_OK)
        attente[0] = null
    }
    return remember(launcher) { AccordSysteme(attente) { launcher.launch(it) } }
}
