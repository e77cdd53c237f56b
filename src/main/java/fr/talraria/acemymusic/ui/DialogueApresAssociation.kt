package fr.talraria.acemymusic.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios

/**
 * La question posée après une association ([ApresAssociationUi.demande]), par-dessus tous les
 * écrans : corriger les tags du fichier associé, ou non. Rien tant qu'il n'y a pas de question.
 */
@Composable
fun DialogueApresAssociation() {
    val app = LocalContext.current.getRadios()
    val a by ApresAssociationUi.demande.collectAsStateWithLifecycle()
    val associe = a ?: return
    AlertDialog(
        onDismissRequest = { ApresAssociationUi.fermer() },
        modifier = Modifier.testTag("apres-association"),
        title = { Text("Corriger les tags ?") },
        text = { Text("Corriger les tags de « ${associe.titre} » (${associe.artiste}) ?") },
        confirmButton = {
            TextButton(onClick = {
                ApresAssociationUi.fermer()
                ApresAssociationUi.ouvrir(app, listOf(associe))
            }) { Text("Corriger") }
        },
        dismissButton = {
            TextButton(onClick = { ApresAssociationUi.fermer() }) { Text("Plus tard") }
        },
    )
}
