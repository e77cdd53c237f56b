package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.donnees.DepotCorrections
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Hôte de la barre affichée après une correction : montre l'annonce courante au plus 8 s et
 * lance l'annulation quand on appuie sur son action ou qu'une annulation est demandée ailleurs.
 */
@Composable
fun HoteApresCorrection() {
    val contexte = LocalContext.current
    val app = contexte.getRadios()
    val corrections = app.corrections
    val ecriture = rememberDemandeEcriture()
    val systeme = rememberAccordSysteme()
    val portee = rememberCoroutineScope()
    val barre = remember { SnackbarHostState() }
    val couranteEtat = ApresCorrection.annonce.collectAsStateWithLifecycle()
    val courante by couranteEtat

    // Les annulations demandées hors de la barre passent par le même chemin.
    LaunchedEffect(Unit) {
        ApresCorrection.annulations.collect { id ->
            portee.launch { annuler(app, barre, corrections, ecriture, systeme, id) }
        }
    }

    LaunchedEffect(courante) {
        val annonce = courante ?: return@LaunchedEffect
        // With an indefinite duration, the timeout alone sets the limit; a null result means the
        // 8000 ms ran out before the bar was dismissed or its action used.
        val resultat = withTimeoutOrNull(8000L) {
            barre.showSnackbar(
                message = annonce.barre,
                actionLabel = "Annuler",
                withDismissAction = true,
                duration = SnackbarDuration.Indefinite,
            )
        }
        if (resultat == null) {
            // Borne de temps atteinte : on referme la barre encore affichée.
            barre.currentSnackbarData?.dismiss()
        }
        if (resultat == SnackbarResult.ActionPerformed) {
            // Launched in the outer scope: clearing the announcement below changes the key of this
            // effect and cancels it, which would otherwise kill the undo.
            portee.launch {
                annuler(app, barre, corrections, ecriture, systeme, annonce.fichier)
            }
        }
        // L'annonce est traitée : on la retire si aucune plus récente ne l'a remplacée.
        if (ApresCorrection.annonce.value == annonce) ApresCorrection.annonce.value = null
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Remonté au‑dessus de la barre de navigation.
        SnackbarHost(
            hostState = barre,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 72.dp)
                .testTag("barre-apres-correction"),
        ) { donnees ->
            // Le fichier suivi n'est retenu que si la barre affichée est bien celle de l'annonce.
            val annonce = courante?.takeIf { it.barre == donnees.visuals.message }
            Snackbar(
                modifier = Modifier.padding(12.dp),
                action = {
                    // Les boutons n'apparaissent que si la correction s'annule encore : « Suivante → »
                    // ouvre le fichier qui suit dans la série.
                    if (correctionAnnulable(annonce?.fichier)) {
                        BoutonsApresCorrection(annonce?.suivant, couranteEtat, donnees)
                    }
                },
                dismissAction = if (donnees.visuals.withDismissAction) {
                    { BoutonFermer(donnees) }
                } else null,
                content = {
                    Text(text = donnees.visuals.message)
                },
            )
        }
    }
}

/**
 * Annule la dernière correction du fichier indexé [l] si elle s'annule encore, puis affiche
 * le bilan dans la barre.
 */
internal suspend fun annuler(
    app: RadiosApp,
    barre: SnackbarHostState,
    corrections: DepotCorrections,
    ecriture: DemandeEcriture,
    systeme: AccordSysteme,
    l: Long,
) {
    val fichier = app.locaux.fiche(l)
    if (fichier == null) {
        barre.showSnackbar("Fichier introuvable : rien n'a changé.", withDismissAction = true)
        return
    }
    // No recorded correction counts as one that can no longer be undone.
    val defaite = corrections.derniereCorrection(fichier) ?: (emptyList<Operation>() to false)
    val message = when {
        !defaite.second -> "Cette correction ne s'annule plus (fichier changé depuis)."
        else -> annulerDerniereCorrection(
            fichier,
            defaite.first,
            corrections,
            ecriture,
            systeme,
        )
    }
    // Waits until this bar is closed, so undos asked for back to back show their outcomes one
    // after another.
    barre.showSnackbar(message, withDismissAction = true)
}

/**
 * Vrai si la dernière correction du fichier indexé [l] s'annule encore. Recalculé quand la date,
 * la taille, le nom ou le dossier du fichier changent, ou quand la version du journal change.
 * Faux si [l] est null ou absent de l'index.
 */
@Composable
internal fun correctionAnnulable(l: Long?): Boolean {
    if (l == null) return false
    val contexte = LocalContext.current
    val app = contexte.getRadios()
    val version by app.corrections.versionJournal.collectAsStateWithLifecycle()
    val fichiers by app.locaux.fiches.collectAsStateWithLifecycle()
    val fichier = fichiers[l] ?: return false
    // Keyed on the index so another file starts at false, and the button stays hidden until the
    // check below has answered.
    var annulable by remember(l) { mutableStateOf(false) }
    // These keys rerun the check when the file on disk or the undo journal changes.
    LaunchedEffect(fichier.modifie, fichier.taille, fichier.nom, fichier.dossier, version) {
        annulable = app.corrections.derniereCorrection(fichier)?.second == true
    }
    return annulable
}
