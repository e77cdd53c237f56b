package fr.talraria.acemymusic.ui

import android.app.PendingIntent
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.donnees.EcritureAndroid
import fr.talraria.acemymusic.getRadios
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.AccordsEcriture
import fr.talraria.acemymusic.coeur.EcritureFaite
import fr.talraria.acemymusic.coeur.RangementCorrection
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/**
 * Demande l'autorisation d'ÉCRIRE sur des fichiers, puis poursuit l'action prévue
 * ([suite], accordé ?). Les fichiers des dossiers suivis n'ont rien à demander.
 * Les demandes sont présentées l'une après l'autre.
 */
class DemandeEcriture(
    private val c: Context,
    private val lanceur: ActivityResultLauncher<IntentSenderRequest>,
    private val attente: MutableState<((Boolean) -> Unit)?>,
) {
    fun demander(ids: List<Long>, suite: (Boolean) -> Unit) {
        val fichiersAccord = ids.filterNot { DossiersSuivis.estSuivi(it) }
        // No system prompt when every file is in a followed folder.
        if (fichiersAccord.isEmpty()) return suite(true)   // tous dans des dossiers suivis
        when (val accords = c.getRadios().rangement.accordsEcriture(fichiersAccord)) {
            EcritureAndroid.Accords.Rien -> suite(true)
            EcritureAndroid.Accords.Impossible -> suite(false)
            is EcritureAndroid.Accords.Demandes -> enchainer(accords.demandes, suite)
        }
    }

    private fun enchainer(demandes: List<PendingIntent>, suite: (Boolean) -> Unit) {
        // An empty list, or reaching the end of the chain, counts as granted.
        val prochaine = demandes.firstOrNull() ?: return suite(true)
        // Stored so the launcher's result can resume the chain: each grant launches the next
        // request, and the first refusal ends it with false.
        attente.value = { accord -> if (accord) enchainer(demandes.drop(1), suite) else suite(false) }
        lanceur.launch(IntentSenderRequest.Builder(prochaine.intentSender).build())
    }
}

/** Enregistre la requête système et fournit l'objet qui sert à enrober les écritures. */
@Composable
fun rememberDemandeEcriture(): DemandeEcriture {
    val context = LocalContext.current
    // Rappel de la requête en cours, consommé au retour de l'activité système.
    val suspens = remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    val lanceur = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { resultat ->
        val rappel = suspens.value
        // The callback is cleared before it runs, so each request is answered once; a result with
        // no pending request does nothing.
        suspens.value = null
        rappel?.invoke(resultat.resultCode == Activity.RESULT_OK)
    }
    // Keyed on the launcher, so a new launcher builds a new wrapper on the same pending state.
    return remember(lanceur) { DemandeEcriture(context, lanceur, suspens) }
}

// --- Annulation de la dernière correction d'un fichier ---

/**
 * Propose d'annuler la dernière correction du fichier [f]. La dernière correction est
 * relue à chaque changement du fichier ou du journal ; sans effet si rien n'est à annuler.
 * Le compte rendu de l'annulation est transmis à [message].
 */
@Composable
fun BoutonAnnulerEcriture(f: FichierIndexe, message: (String) -> Unit) {
    val depot = getRadios(LocalContext.current).corrections
    val journal = depot.versionJournal.collectAsStateWithLifecycle()
    val coroutine = rememberCoroutineScope()
    val demandeEcriture = rememberDemandeEcriture()
    val accordSysteme = rememberAccordSysteme()
    val ops = remember { mutableStateOf<Pair<List<Operation>, Boolean>?>(null) }
    // L'action devient inerte le temps qu'elle s'exécute.
    val encours = remember { mutableStateOf(false) }
    // The last correction is read again when any of these file fields or the journal version
    // changes.
    LaunchedEffect(f.modifie, f.taille, f.nom, f.dossier, journal.value) {
        ops.value = depot.derniereCorrection(f)
    }
    // Nothing is shown until the first read is done, or when there is nothing to undo.
    val (kop, possible) = ops.value ?: return
    if (!possible) return
    // Le libellé dépend de la première écriture à annuler.
    val ecriture = RangementCorrection.annulation(kop).ecritures.firstOrNull()?.versEcriture()
    // The button stays disabled from the click until the report has been passed to message.
    val actionActive = !encours.value
    TextButton(
        onClick = {
            encours.value = true
            coroutine.launch {
                message(annulerDerniereCorrection(f, kop, depot, demandeEcriture, accordSysteme))
                encours.value = false
            }
        },
        modifier = Modifier.testTag("annuler-ecriture"),
        enabled = actionActive,
    ) {
        Text(
            when (ecriture?.nature) {
                "pochette" -> "Annuler l'intégration de la pochette"
                "duree"    -> "↶ Annuler la réparation de la durée"
                else       -> "Annuler la dernière correction"
            }
        )
    }
}

/**
 * Exécute l'annulation de la dernière correction du fichier (voir [BoutonAnnulerEcriture]) et
 * retourne le court compte rendu. Une annulation limitée à une écriture passe par
 * [annulerEcriture] ; sinon l'accord d'écriture est demandé via [accord] si nécessaire, puis
 * les fichiers mis à la corbeille en sont sortis après accord.
 */
suspend fun annulerDerniereCorrection(
    f: FichierIndexe,
    ops: List<Operation>,
    depot: DepotCorrections,
    demande: DemandeEcriture,
    accord: AccordSysteme,
): String {
    val reconstruction = RangementCorrection.annulation(ops)
    val ecriture = reconstruction.ecritures.firstOrNull()?.versEcriture()
    // A single write with no renames and no trash goes through annulerEcriture, which asks for the
    // write grant only if the first attempt needs it.
    if (ecriture != null && reconstruction.noms.isEmpty() && reconstruction.corbeille.isEmpty()) {
        val jour = CompletableDeferred<String>()
        annulerEcriture(f, ecriture, depot, demande, message = { jour.complete(it) }, fini = {})
        // Every branch of annulerEcriture calls message, so this await always resumes; fini has
        // nothing left to do here.
        return jour.await()
    }
    val acces = depot.rangerCorrection
    // 1) L'accord d'écriture, s'il est nécessaire.
    val aDemander = (reconstruction.noms.isNotEmpty() || ecriture != null) &&
        AccordsEcriture.aDemander(listOf(f.id)).isNotEmpty()
    // A refusal returns before anything is touched, so the file stays as it was.
    if (aDemander && !accord.ecriture(depot.app, listOf(f.id))) {
        return "Refusé : rien n'a changé."
    }
    // 2) Annulation des renommages et des écritures.
    val issue = if (reconstruction.noms.isNotEmpty() || ecriture != null)
        acces.annuler(f, ops)
    else DepotCorrections.IssueAnnulation.Faite("")
    val rapport = when (issue) {
        is DepotCorrections.IssueAnnulation.Faite   -> issue.message
        is DepotCorrections.IssueAnnulation.Erreur  -> issue.message
        DepotCorrections.IssueAnnulation.Accord     -> "Écriture refusée par Android."
    }
    // Files are taken out of the trash only after the renames and writes were undone; any other
    // outcome stops here.
    if (issue !is DepotCorrections.IssueAnnulation.Faite || reconstruction.corbeille.isEmpty()) {
        return rapport.trim()
    }
    // 3) Sortie de la corbeille d'Android, après accord du système.
    val demandeCorbeille = acces.demandeCorbeille(reconstruction.corbeille.map { it.id }.distinct(), false)
    val suite = if (accord.accord(demandeCorbeille)) {
        acces.sortirCorbeille(reconstruction.corbeille)
        " « ${reconstruction.corbeille.joinToString(", ") { it.nomAvant }} » sorti de la corbeille."
    } else " « ${reconstruction.corbeille.joinToString(", ") { it.nomAvant }} » reste dans la corbeille d'Android (refusé)."
    return "$rapport$suite".trim()
}

/**
 * Exécute l'annulation de [e] puis signale le résultat via [message]. Si l'annulation exige
 * l'accord d'écriture, celui-ci est demandé via [demande] avant une seconde tentative.
 * [fini] est appelé dans tous les cas.
 */
private suspend fun annulerEcriture(
    f: FichierIndexe,
    e: EcritureFaite,
    depot: DepotCorrections,
    demande: DemandeEcriture,
    message: (String) -> Unit,
    fini: () -> Unit,
) {
    // 1) Première tentative, sans accord préalable.
    when (val eval = depot.annuler(f, e)) {
        is DepotCorrections.IssueAnnulation.Faite -> { message(eval.message); fini(); return }
        is DepotCorrections.IssueAnnulation.Erreur -> { message(eval.message); fini(); return }
        DepotCorrections.IssueAnnulation.Accord -> {}
    }
    // 2) L'accord d'écriture est demandé, puis l'annulation est retentée.
    val resultat = CompletableDeferred<Boolean>()
    // This suspends until the system activity returns and the launcher result is passed in.
    demande.demander(listOf(f.id)) { resultat.complete(it) }
    if (!resultat.await()) {
        message("Refusé : rien n'a changé.")
        fini()
        return
    }
    when (val d = depot.annuler(f, e)) {
        // Accord on the retry means writing is still blocked even after the grant.
        DepotCorrections.IssueAnnulation.Accord ->
            message("Écriture refusée par Android.")
        is DepotCorrections.IssueAnnulation.Faite  -> message(d.message)
        is DepotCorrections.IssueAnnulation.Erreur -> message(d.message)
    }
    fini()
}
