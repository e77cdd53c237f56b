package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Une boîte de dialogue en plein écran ; [onDismissRequest] la referme. */
@Composable
fun DialoguePleinEcran(onDismissRequest: () -> Unit, contentTestTag: String, content: @Composable () -> Unit) {
    // Plein écran : la largeur par défaut de la plateforme est désactivée.
    Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize().testTag(contentTestTag)) { content() }
    }
}
