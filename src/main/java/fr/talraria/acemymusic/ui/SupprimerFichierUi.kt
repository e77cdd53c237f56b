package fr.talraria.acemymusic.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.DossiersVides
import fr.talraria.acemymusic.coeur.SuppressionFichiers
import fr.talraria.acemymusic.donnees.DepotSuppression
import fr.talraria.acemymusic.donnees.DossiersVidesStockage
import fr.talraria.acemymusic.donnees.FichierIndexe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Couleur du bouton de suppression : le rouge d'erreur du thème, légèrement adouci.
 */
@Composable
fun couleurSupprimer(): Color = MaterialTheme.colorScheme.error.copy(alpha = 0.85f)

/**
 * Confirme puis exécute les suppressions demandées via [SupprimerFichier.demande], et annonce le
 * résultat dans une barre en bas de l'écran ; après une mise à la corbeille, cette barre propose
 * d'annuler.
 *
 * Le dialogue liste les fichiers visés avec [SuppressionFichiers.lignes] et explique si la
 * suppression passe par la corbeille ou est définitive.
 */
@Composable
fun HoteSuppression() {
    val context = LocalContext.current
    val suppression = remember { DepotSuppression(context.applicationContext) }
    val cible by SupprimerFichier.demande.collectAsStateWithLifecycle()
    // Preparation is recomputed only when the request changes, not on every recomposition.
    val preparation = remember(cible) { cible?.let(suppression::preparer) }
    val accord = rememberAccordSysteme()
    val scope = rememberCoroutineScope()
    val barre = remember { SnackbarHostState() }
    // Reste levé tant que la suppression tourne : le bouton de confirmation est désactivé et le
    // dialogue ne se ferme pas.
    var occupe by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        // Barre des messages de suppression, en bas de l'écran.
        SnackbarHost(
            barre,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                // Garde la barre, et son action « Annuler », au-dessus de la barre de navigation.
                .navigationBarsPadding()
                .padding(bottom = 72.dp)
                .testTag("barre-suppression"),
        )
    }

    // Une demande qui n'a pas pu être préparée est retirée sans ouvrir de dialogue.
    LaunchedEffect(cible, preparation) {
        if (cible != null && preparation == null) {
            SupprimerFichier.demande.value = null
        }
    }

    // This return comes after the Box and the LaunchedEffect, so the message bar stays in place
    // when no dialog is shown.
    val p = preparation ?: return
    // The title and the explanation use this count, while the listed lines come from p.cibles.
    val nombre = p.fiches.size
    AlertDialog(
        // Le dialogue ne se ferme pas pendant que la suppression tourne.
        onDismissRequest = { if (!occupe) SupprimerFichier.demande.value = null },
        title = { Text(SuppressionFichiers.titre(nombre)) },
        text = {
            Column(
                Modifier.testTag("confirmer-suppression"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (ligne in SuppressionFichiers.lignes(p.cibles)) {
                    Text(ligne, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                }
                Text(
                    SuppressionFichiers.explication(nombre, p.corbeille),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (p.corbeille) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.error,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    occupe = true
                    scope.launch {
                        // Clearing the request first makes preparation null on the next
                        // recomposition, so the dialog closes at once; the coroutine keeps working
                        // on the captured p.
                        SupprimerFichier.demande.value = null
                        // Le dialogue redevient libre sur toutes les issues, y compris en cas d'erreur.
                        try {
                            supprimer(accord, suppression, barre, context, p)
                        } finally {
                            // This also runs when supprimer throws or the coroutine is cancelled.
                            occupe = false
                        }
                    }
                },
                modifier = Modifier.testTag("confirmer-supprimer"),
                // Pas deux fois la suppression.
                enabled = !occupe,
            ) { Text(if (p.corbeille) "Mettre à la corbeille" else "Supprimer définitivement", color = couleurSupprimer()) }
        },
        dismissButton = { TextButton(onClick = { SupprimerFichier.demande.value = null }) { Text("Annuler") } },
        icon = { Icon(Icons.Outlined.DeleteForever, contentDescription = null) },
    )
}

/** Affiche [message] dans la barre, avec un bouton pour la fermer. */
private suspend fun SnackbarHostState.dire(message: String) {
    showSnackbar(message, withDismissAction = true)
}

/**
 * Exécute la suppression déjà préparée : corbeille quand c'est possible, sinon suppression via la
 * boîte du système ou directe, puis retire les fiches effacées et annonce le résultat avec le
 * nombre de refus.
 */
private suspend fun supprimer(
    accord: AccordSysteme,
    suppression: DepotSuppression,
    barre: SnackbarHostState,
    context: Context,
    p: DepotSuppression.Preparation,
) {
    if (p.corbeille) {
        // Entries with no MediaStore URI are left out of the trash request.
        val média = p.media.values.filterNotNull()
        // Sans demande de corbeille possible, on passe à la suppression définitive ci-dessous.
        val demande = runCatching { suppression.demandeCorbeille(média, true) }.getOrNull()
        if (demande != null) {
            if (!accord.accord(demande)) {
                barre.dire("Refusé : rien n'a été supprimé.")
                return
            }
            // After an accepted trash request, every prepared fiche is handed to apres as trashed.
            val retrait = suppression.apres(p.fiches, p.media, true)
            fini(accord, suppression, barre, context, retrait, refusés = 0)
            return
        }
    }
    // À partir de l'API 30, les fichiers connus de MediaStore passent par la boîte de
    // confirmation du système ; le reste est supprimé directement.
    val parSysteme = p.fiches.filter { p.media[it.id] != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R }
    val effacés = mutableListOf<FichierIndexe>()
    var refusés = 0
    if (parSysteme.isNotEmpty()) {
        if (accord.accord(suppression.demandeSuppression(parSysteme.mapNotNull { p.media[it.id] }))) effacés.addAll(parSysteme)
        else refusés += parSysteme.size
    }
    // What is left here is every file with no MediaStore entry, or every file below API 30.
    val reste = p.fiches - parSysteme.toSet()
    if (reste.isNotEmpty()) {
        var directe = suppression.supprimerDirectement(reste, p.media)
        // Le système peut exiger un accord avant la suppression directe.
        if (directe is DepotSuppression.Directe.Accord) {
            directe = if (accord.accord(directe.demande)) suppression.supprimerDirectement(reste, p.media)
            else DepotSuppression.Directe.Faite(emptyList(), reste.size)
        }
        // Any other result adds no deleted files and no refusals.
        val faite = directe as? DepotSuppression.Directe.Faite
        if (faite != null) {
            // Only files whose id the deletion reports back count as deleted.
            effacés.addAll(reste.filter { it.id in faite.ids })
            refusés += faite.refuses
        }
    }
    // With nothing deleted, apres is never called and the refusal count is not shown.
    if (effacés.isEmpty()) {
        barre.dire("Refusé : rien n'a été supprimé.")
        return
    }
    val retrait = suppression.apres(effacés, p.media, false)
    fini(accord, suppression, barre, context, retrait, refusés)
}

/**
 * Annonce le résultat d'une suppression, avec les refus éventuels. Après une suppression
 * définitive, signale les dossiers laissés vides ; après une mise à la corbeille, propose
 * d'annuler.
 */
private suspend fun fini(
    accord: AccordSysteme,
    suppression: DepotSuppression,
    barre: SnackbarHostState,
    context: Context,
    retrait: DepotSuppression.Retrait,
    refusés: Int,
) {
    // La fiche affichée dans les informations vient d'être supprimée : on ferme la demande.
    if (Informations.demande.value?.fichier in retrait.ids) Informations.demande.value = null
    var message = SuppressionFichiers.message(retrait.ids.size, retrait.corbeille)
    // For example, 2 refusals add " (2 refusés par Android)" and 1 adds " (1 refusé par Android)".
    if (refusés > 0) message += " (${refusés} refusé${if (refusés > 1) "s" else ""} par Android)"
    if (!retrait.corbeille) {
        // Les dossiers laissés vides sont traités hors du fil principal.
        val dossiers = withContext(Dispatchers.IO) {
            // This cast fails unless the application class is RadiosApp.
            val app = context.applicationContext as RadiosApp
            DossiersVidesStockage.apresAction(app, retrait.fiches.map { it.dossier })
        }
        DossiersVides.message(dossiers)?.let { message += " ; $it" }
        barre.dire(message)
        return
    }
    // À la corbeille, « Annuler » sort les fichiers de la corbeille.
    if (barre.showSnackbar(message, actionLabel = "Annuler", withDismissAction = true, duration = SnackbarDuration.Long) != SnackbarResult.ActionPerformed) return
    // The URIs stored in the withdrawal are sent back with false, which asks to take them out of
    // the trash.
    val demande = suppression.demandeCorbeille(retrait.operations.map { Uri.parse(it.uri) }, false)
    if (!accord.accord(demande)) {
        barre.dire("Refusé : le fichier reste dans la corbeille d'Android (30 jours).")
        return
    }
    // Les fichiers sont sortis de la corbeille : on rétablit leurs fiches.
    suppression.annuler(retrait)
    barre.dire(SuppressionFichiers.messageRetabli(retrait.ids.size))
}
