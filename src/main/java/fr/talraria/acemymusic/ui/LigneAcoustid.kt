package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.AcoustId
import fr.talraria.acemymusic.coeur.ResultatAcoustid
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.compte.DiagnosticReconnaissance
import kotlinx.coroutines.launch

/**
 * Ligne d'état + remédiation AcoustID pour le titre affiché [id]. On émet l'état
 * ([AcoustId.etatCourt]) puis, quand la clé manque ou est refusée, le guidage.
 *
 * Le guidage propose jusqu'à trois chemins : un bouton de récupération (seulement quand le
 * diagnostic de compte [DiagnosticReconnaissance] l'indique), **Clé AcoustID** (ouvre l'écran
 * des clés pré-ciblé sur le service, via [Navigation]), et **Obtenir une clé** (ouvre la page
 * de création de clé dans le navigateur).
 */
@Composable
fun LigneAcoustid(id: Long) {
    val ctx = LocalContext.current
    val c0 = getRadios(ctx)
    // Recomposes whenever the per-title result map changes; collection pauses while the lifecycle
    // is below STARTED.
    val correction by c0.corrections.acoustid.collectAsStateWithLifecycle()
    // No result recorded for this id yet, so nothing is drawn.
    val r = correction[id] ?: return
    // etatCourt may give null; the status line is then skipped but the remediation below can still
    // appear.
    AcoustId.etatCourt(r)?.let { court ->
        Text(court, style = MaterialTheme.typography.labelMedium)
    }

    val ctx2 = LocalContext.current
    val c = getRadios(ctx2)
    val etat by c.liaison.etat.collectAsStateWithLifecycle()
    // Le couple (message, lien) à afficher. Cas « pas de clé » (`SansCle`) : on enrichit le
    // message par défaut d'un diagnostic de compte si dispo.
    val remediation: Pair<String, String>? = when (r) {
        is ResultatAcoustid.SansCle -> {
            val diag = c.liaison.diagnostic()
            // Once a diagnostic exists its text replaces the key's message; with no diagnostic, or
            // a diagnostic without text, the message of r is kept, even when the account is
            // linked.
            val message = if (etat.liee || diag != null) diag?.texte ?: r.message else r.message
            message to r.aide
        }
        is ResultatAcoustid.CleRefusee -> r.message to r.aide
        else -> null
    }
    // Any other result stops here, leaving only the short status line.
    val (message, lien) = remediation ?: return

    // Only a missing key gets a diagnostic. For a refused key diag is null, so the recovery button
    // never shows and the second button keeps the "Clé AcoustID" label.
    val diag = if (r is ResultatAcoustid.SansCle) c.liaison.diagnostic() else null

    val uri = LocalUriHandler.current
    // Recovery runs in this composition's scope, so it is cancelled if the row leaves the
    // composition.
    val scope = rememberCoroutineScope()
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(message, style = MaterialTheme.typography.bodySmall)
        // FlowRow wraps the buttons onto a new line when the width runs short.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Récupération de la clé : seulement si le diagnostic la demande
            // ([DiagnosticReconnaissance.Action.RECUPERER]).
            if (diag?.action == DiagnosticReconnaissance.Action.RECUPERER) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // `forcer = true` : ce bouton redemande la clé sans attendre
                            // l'échéance.
                            c.liaison.recupererCle(forcer = true)
                        }
                    },
                    modifier = Modifier.testTag("recuperer-cle"),
                ) { Text(DiagnosticReconnaissance.boutonDe(diag.action)) }
            }
            // Ouvre l'écran des clés pré-ciblé sur le service ; libellé « Relier mon compte »
            // quand le diagnostic demande une liaison.
            OutlinedButton(
                onClick = { Navigation.ouvrir(Destination.cles(ServiceCle.ACOUSTID)) },
                modifier = Modifier.testTag("vers-cle-acoustid"),
            ) { Text(if (diag?.action == DiagnosticReconnaissance.Action.RELIER) "Relier mon compte" else "Clé AcoustID") }
            // « Obtenir une clé » : le lien d'aide, ou à défaut la page publique de création
            // de clé. Une erreur d'ouverture est ignorée.
            TextButton(
                onClick = {
                    runCatching { uri.openUri(lien.ifEmpty { "https://acoustid.org/new-application" }) }
                },
            ) { Text("Obtenir une clé") }
        }
    }
}
