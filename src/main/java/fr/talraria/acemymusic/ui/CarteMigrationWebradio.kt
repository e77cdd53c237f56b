/*
 * Shows a card whose button requests a permission and, once it is granted, copies another app's
 * library into this app's writable database off the main thread. The status text and an
 * in-progress flag live in remembered state. The permission callback hands both to lancer, which
 * disables the button, runs MigrationBibliotheque, then writes a success or failure message and
 * re-enables the button.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.protocole.BaseCibleRoom
import fr.talraria.acemymusic.protocole.MigrationBibliotheque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reprend la bibliothèque d'acé webRadio.
 *
 * La reprise ne démarre qu'une fois la permission d'export accordée.
 */
@Composable
fun CarteMigrationWebradio() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val message = remember {
        mutableStateOf(
            "Reprend les analyses, associations, caches et clés AcoustID et Discogs d'acé webRadio."
        )
    }
    val enCours = remember { mutableStateOf(false) }
    val demande =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { accorde ->
            if (accorde) {
                // The copy starts only when the permission is granted; a refusal changes just the
                // message.
                lancer(scope, enCours, message, context)
            } else {
                message.value = "Permission refusée : rien n'a été repris."
            }
        }

    Carte("Reprendre les données d'acé webRadio") {
        Text(message.value, style = MaterialTheme.typography.bodyMedium)
        // Disabling the button while enCours is true stops a second tap from starting a parallel
        // run.
        Button(onClick = { demande.launch("fr.talraria.aceradios.permission.EXPORTER_BIBLIOTHEQUE") }, enabled = !enCours.value) {
            Text("Reprendre les données")
        }
    }
}

private fun lancer(
    scope: CoroutineScope,
    enCours: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
) {
    // Both states are set before the coroutine starts, so the button greys out at once.
    enCours.value = true
    message.value = "Reprise en cours…"
    scope.launch {
        message.value = withContext(Dispatchers.IO) {
            // runCatching turns a thrown error into the failure message, so the code still reaches
            // the reset of enCours below.
            runCatching {
                // The database is passed as a lambda, so it is opened only when
                // MigrationBibliotheque calls it.
                MigrationBibliotheque(context, { BaseCibleRoom(getRadios(context).local.base.openHelper.writableDatabase) }).lancer()
            }.fold(
                onSuccess = { "Données reprises. acé webRadio n'a rien supprimé." },
                onFailure = { erreur ->
                    "Reprise interrompue (${erreur.message}) : relancez, elle reprend où elle s'était arrêtée."
                },
            )
        }
        // This runs after the IO work returns, so the button comes back whether the copy succeeded
        // or failed.
        enCours.value = false
    }
}
