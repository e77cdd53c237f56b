/*
 * Action row of the verifications sheet, driven by the depot and the observed EtatVerifications.
 * Each button's enabled flag is evaluated from current values when the composable runs. Starting
 * needs a non-empty depot.liste. Clearing needs at least one resultat or an active guided run.
 * Copying has no condition. The start button's label switches between starting and resuming
 * through VerifierBoutonLabel, which reads the same etat.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import fr.talraria.acemymusic.coeur.EtatVerifications
import fr.talraria.acemymusic.donnees.DepotVerifications

/** Actions de la feuille (lancer le parcours guidé, copier le rapport, tout effacer). */
@Composable
internal fun FlowRowScope.FeuilleVerificationsActions(
    depot: DepotVerifications,
    commencer: () -> Unit,
    c: Context,
    etat: State<EtatVerifications>,
) {
    Button(
        modifier = Modifier.testTag("verifications-commencer"),
        content = { VerifierBoutonLabel(etat) },
        onClick = commencer,
        enabled = depot.liste.isNotEmpty(),
    )
    OutlinedButton(
        modifier = Modifier.testTag("verifications-copier"),
        content = { Text("Copier le rapport") },
        onClick = { copierRapport(c) },
    )
    TextButton(
        content = { Text("Tout effacer") },
        onClick = { depot.toutEffacer() },
        enabled = etat.value.resultats.isNotEmpty() || etat.value.guide,
    )
}
