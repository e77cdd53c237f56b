/*
 * Runs automatic identification in slices from a Compose card, keeping the current series saved in
 * the repository so it can be resumed. A tap resumes a saved series right away; with no saved
 * series it first asks for confirmation. Then lancer starts one coroutine that either reuses the
 * saved series or builds a new one from the candidates. For each slice it searches, asks Android
 * for write consent, writes, advances the series and saves it again. At the end it posts a report.
 * The UI state is remembered per composition, and the finally block resets the busy, progress and
 * phase values.
 */
package fr.talraria.acemymusic.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.IdentificationAuto
import fr.talraria.acemymusic.coeur.LotIdentification
import kotlinx.coroutines.launch

/** Nombre maximum de lignes « non rangées » affichées. */
private const val LIGNES_MAX = 15

/**
 * Carte « Identification automatique » : les fichiers confirmés par le son et la durée sont
 * identifiés, écrits puis rangés, tranche par tranche. [aIdentifier] est le nombre de fichiers
 * candidats ; le bouton reste actif tant qu'il y en a ou qu'une série est en cours.
 */
@Composable
fun CarteIdentificationAuto(aIdentifier: Int) {
    // The app object supplies the repository and the journal that numbers new series, and it is
    // passed to the write-consent request.
    val app = LocalContext.current.radios
    val depot = app.identificationAuto
    // Non-null when a saved series still has files left; this picks the button label and lets a
    // click skip the confirmation dialog.
    val enCours by depot.enCours.collectAsStateWithLifecycle()
    // Asked for write consent once per slice that has retained files, just before anything is
    // written.
    val accord = rememberAccordSysteme()
    // The scope is cancelled when the card leaves composition; the finally block still runs, and
    // slices saved so far are kept for a resume.
    val portee = rememberCoroutineScope()

    // Set synchronously in lancer before the coroutine starts, so a second tap or the dialog's
    // confirm cannot start a parallel run; it also disables the button.
    val occupe = remember { mutableStateOf(false) }
    /** Progression (traités, total) de la série entière ; null hors traitement. */
    val progression = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    /** Étape en cours : recherche, accord d'Android, puis écriture et rangement. */
    val phase = remember { mutableStateOf("") }
    // Holds the final report or the reason the run stopped; each new launch clears it.
    val info = remember { mutableStateOf<String?>(null) }
    /** Fichiers identifiés mais non rangés, montrés sous le compte rendu. */
    val nonRanges = remember { mutableStateOf<List<String>>(emptyList()) }
    /** Demande de confirmation avant de lancer une nouvelle série. */
    val confirmer = remember { mutableStateOf(false) }

    // Called from both the button and the dialog; all the work happens in one coroutine on the
    // remembered scope.
    fun lancer() {
        // Re-entry guard: returns at once while a run is active.
        if (occupe.value) return
        occupe.value = true
        info.value = null
        nonRanges.value = emptyList()

        portee.launch {
            try {
                // Reuses the saved series if there is one; otherwise it builds a new one from the
                // candidates. With no candidates it only sets a message and returns, and finally
                // still resets the state.
                var serie = depot.enCours.value ?: run {
                    val candidats = depot.candidats()
                    if (candidats.isEmpty()) {
                        info.value =
                            "Aucun fichier à identifier automatiquement (réglés à la main, " +
                                "mixes ou en lecture seule exclus)."
                        return@launch
                    }
                    LotIdentification.nouveau(
                        app.journal.nouvelleSerie(),
                        candidats,
                    )
                }
                // Saved before the first slice, so an interrupted run can be resumed even if no
                // slice finished.
                depot.noterEnCours(serie)

                // Dossiers vidés et fichiers non rangés, cumulés sur toute la série.
                val vides = mutableListOf<String>()
                // Pairs collected from every slice and turned into display lines once, after the
                // loop.
                val nonRangesArches = mutableListOf<Pair<String, String>>()

                // Each pass handles serie.tranche() and replaces serie with the advanced copy,
                // until fini is true.
                while (!serie.fini) {
                    val tour = serie.tranche()
                    // Captured before the search so the callback can report absolute progress:
                    // with 40 done, 7 found in this slice and a total of 45, 47 is capped to 45.
                    val deja = serie.traites
                    val total = serie.total

                    // 1) rechercher les fichiers de la tranche
                    phase.value = "Recherche"
                    progression.value = deja to total
                    val recherche = depot.chercher(tour) { faits ->
                        // borné au total de la série
                        progression.value = (deja + faits).coerceAtMost(total) to total
                    }

                    // Stays 0 when the search retained nothing, so the whole slice is counted as
                    // still to verify.
                    var identifies = 0
                    if (recherche.retenus.isNotEmpty()) {
                        // 2) demander à Android l'accord d'écrire dans les fichiers retenus
                        phase.value = "Accord d'Android"
                        // Consent is requested only for the retained files, by their ids.
                        val adoptes: List<Long> = recherche.retenus.map { it.id }
                        val accorde = accord.ecriture(app, adoptes)
                        // On refusal the run stops before apres, so the current slice stays among
                        // restants and the saved series remains; the button then offers to resume.
                        // Below API 30 the message says a newer Android is needed.
                        if (!accorde) {
                            info.value =
                                if (Build.VERSION.SDK_INT < 30) {
                                    "Android 11 ou plus est nécessaire pour écrire dans les fichiers."
                                } else {
                                    "Refusé : ${serie.restants.size} fichier(s) restent à traiter " +
                                        "(« Reprendre »)."
                                }
                            return@launch
                        }
                        phase.value = "Écriture et rangement"
                        // The result gives the identified count plus emptied folders and unfiled
                        // entries; the latter two are added to the run-wide lists.
                        val bilan = depot.ecrire(recherche.retenus, serie.serie)
                        identifies = bilan.identifies
                        vides += bilan.vides
                        nonRangesArches += bilan.nonRanges
                    }

                    // The part of the slice not identified is marked to verify: a slice of 10 with
                    // 7 identified passes 7 and 3.
                    val nouvelle = serie.apres(
                        tour,
                        identifies,
                        tour.size - identifies,
                    )
                    serie = nouvelle
                    // Saving after each slice means a resume does not redo slices that were
                    // already written.
                    depot.noterEnCours(serie) // un tour écrit = un tour acquis
                    progression.value = nouvelle.traites to total
                }

                // The counts come from the series as a whole, but the emptied-folder count covers
                // only this run; with 2 emptied folders the suffix reads " · 2 dossier(s) vide(s)
                // supprimé(s)".
                nonRanges.value = IdentificationAuto.lignesNonRanges(nonRangesArches)
                info.value = IdentificationAuto.compteRendu(serie.identifies, serie.averifier) +
                    (if (vides.isEmpty()) "" else " · ${vides.size} dossier(s) vide(s) supprimé(s)") +
                    "."
            } finally {
                // Runs after a normal end, an early return, a cancellation or an exception.
                occupe.value = false
                progression.value = null
                phase.value = ""
            }
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth().testTag("carte-identification-auto"),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                "Fichiers confirmés par le son (AcoustID) et par la durée : tags écrits, fichier " +
                    "renommé et rangé, sans validation un par un. Les autres restent ici ; tout le " +
                    "lot s'annule d'un seul geste.",
                style = MaterialTheme.typography.bodySmall,
            )

            // Progress appears only while a run is active, because the value is null otherwise.
            progression.value?.let { (deja, total) ->
                Text(
                    "${phase.value} : $deja sur $total",
                    modifier = Modifier.testTag("identification-progression"),
                    style = MaterialTheme.typography.labelMedium,
                )
                // coerceAtLeast(1) avoids dividing by zero when the total is 0.
                LinearProgressIndicator(
                    progress = { deja.toFloat() / total.coerceAtLeast(1) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            info.value?.let { message ->
                Text(
                    message,
                    modifier = Modifier.testTag("identification-resultat"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Shows at most LIGNES_MAX lines; with 20 lines, 15 are shown.
            nonRanges.value.take(LIGNES_MAX).forEach { ligne ->
                Text(ligne, modifier = Modifier.testTag("identification-non-range"),
                    style = MaterialTheme.typography.bodySmall)
            }
            // Summarises the rest: 20 lines give "… et 5 autres".
            if (nonRanges.value.size > LIGNES_MAX) {
                Text(
                    "… et ${nonRanges.value.size - LIGNES_MAX} autres",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled while busy, and also when there are no candidates and no saved series.
                val possible = !occupe.value &&
                    (aIdentifier > 0 || enCours != null)
                Button(
                    onClick = {
                        // une série en cours reprend directement ; une nouvelle demande confirmation
                        if (enCours != null) lancer() else confirmer.value = true
                    },
                    modifier = Modifier.testTag("identification-auto"),
                    enabled = possible,
                ) {
                    Text(
                        enCours?.let { "Reprendre l'identification (${it.restants.size} restants)" }
                            ?: "Identifier et ranger automatiquement",
                    )
                }
                // The callback lets this component post its own message in the same result area.
                AnnulerDernierLot({ info.value = it })
            }
        }
    }

    if (confirmer.value) {
        // Shown while confirmer is true. Confirm closes the dialog before calling lancer; dismiss
        // or "Non" only closes it.
        AlertDialog(
            onDismissRequest = { confirmer.value = false },
            title = { Text("Identifier et ranger automatiquement ?") },
            text = {
                Text(
                    "Chaque fichier est d'abord confirmé par le SON (une « même chanson » vaut " +
                        "des milliers de suppressions au réglage des doublons), puis par sa durée. " +
                        "Rien n'est fait de votre main : les tags sont écrits, le fichier renommé, " +
                        "déplacé dans un dossier propre, et l'on demande à Android l'accord de " +
                        "l'écrire (une permission à accorder sur le téléphone). L'écriture " +
                        "TIMESTAMPE les fichiers identifiés, ce qui les range plus bas dans le " +
                        "rangement Android : Sculpteur les habille le lendemain (au calme), et " +
                        "Sarcelle les fera jouer.\n\n" +
                        "Chercher, c'est les confier à un service que l'application ne choisit pas, " +
                        "et qu'il faut CONFIGURER : ici, un conteneur AcoustID local (peu fiable) " +
                        "ne confirme rien, on exige la réponse de ses pairs. Configurer le service, " +
                        "c'est aussi le rendre joignable — c'est ce qui vaut d'être demandé ici.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmer.value = false
                        lancer()
                    },
                    modifier = Modifier.testTag("identification-confirmer"),
                ) { Text("Oui, identifier et ranger") }
            },
            dismissButton = {
                TextButton(onClick = { confirmer.value = false }) { Text("Non") }
            },
        )
    }
}
