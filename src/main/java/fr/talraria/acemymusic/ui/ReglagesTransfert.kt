/*
 * Renders a settings card from two flows reached through getRadios: the transfer state chooses the
 * pairing summary, and the obtain-by-PC view decides whether a toggle appears. User actions go
 * back out through obtenirPc.changerReglage and Navigation.ouvrir, and no local state is kept, so
 * each recomposition reflects the flows.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios

/**
 * Carte du transfert avec le PC : état de l'appairage, réglage
 * « Obtenir automatiquement par le PC » quand il est proposable, et bouton
 * d'ouverture de l'écran de transfert.
 */
@Composable
fun CarteTransfert() {
    // Collection pauses while the lifecycle is below started, so the summary updates only while
    // the screen is visible.
    val etat by getRadios(LocalContext.current).transfert.etat
        .collectAsStateWithLifecycle()

    Carte("Transfert avec le PC") {
        // The PC is named only when pc is non-null and appairer is false. For example, a known PC
        // with appairer true still shows the fallback instructions.
        val synthese =
            etat.pc
                ?.takeIf { !etat.appairer }
                ?.let { "Appairé avec « ${it.nom} » (${it.hote})." }
                ?: "Aucun PC appairé. Sur le PC : Ma musique › 📱 Téléphone, puis « Appairer un téléphone »."

        Text(
            synthese,
            modifier = Modifier.testTag("reglages-transfert-etat"),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Vos musiques et pochettes vont directement d'un appareil à l'autre sur votre réseau local, jamais par le site.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        val obtenirPc = getRadios(LocalContext.current).obtenirPc
        val étatObtention by obtenirPc.vue.collectAsStateWithLifecycle()
        // When proposable is false, neither the toggle nor its explanation is emitted, so the
        // setting cannot be changed from this card.
        if (étatObtention.proposable) {
            Interrupteur(
                "Obtenir automatiquement par le PC (acé ytdll)",
                étatObtention.actif,
                { obtenirPc.changerReglage(it) },
            )
            Text(
                "« Tout obtenir » envoie la liste au PC ; les fichiers reviennent seuls, par le câble USB (débogage activé) ou le réseau local.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Button(
            onClick = { Navigation.ouvrir(Ecran.TRANSFERT) },
            modifier = Modifier.testTag("reglages-transfert"),
        ) { Text("Ouvrir le transfert") }
    }
}
