/*
 * Guards leaving the correction screen while it has unsaved changes. GardeSortieCorriger registers
 * a guard predicate under a key for as long as it stays composed, and that predicate uses modifiee
 * and the busy flag. When navigation has a pending exit, DialogueSortieCorriger recomputes the
 * preview and offers three choices: save, quit without saving, or stay. Each choice ends the
 * pending exit through nav.continuer or nav.rester.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import fr.talraria.acemymusic.coeur.RangementCorrection
import fr.talraria.acemymusic.coeur.RenommageCorrection
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import kotlinx.coroutines.CoroutineScope

/**
 * Any one of these is enough: a rename that RenommageCorrection sees as changed, a pending move,
 * or a pending local cover.
 */
fun EtatCorriger.modifiee(): Boolean =
    RenommageCorrection.modifiee(choix, renommer) || ranger != null || pochetteLocale != null

/**
 * Tient la fiche ouverte tant qu'il y a des changements non enregistrés et que rien n'est en
 * cours ; la garde [cle] est relâchée quand l'écran quitte la composition.
 */
@Composable
fun GardeSortieCorriger(
    nav: EtatNavigation,
    cle: Long,
    e: EtatCorriger,
) {
    // Keyed on nav and cle, so a new key drops the old guard before the new one is registered.
    DisposableEffect(nav, cle) {
        // The lambda is evaluated at exit time, so an exit during a write is never held back.
        nav.garder(cle) { e.modifiee() && !e.occupe }
        onDispose { nav.liberer(cle) }
    }
}

/**
 * Propose d'enregistrer ou de quitter sans enregistrer quand [EtatNavigation] a une sortie en
 * attente.
 */
@Composable
fun DialogueSortieCorriger(
    nav: EtatNavigation,
    f: FichierIndexe,
    e: EtatCorriger,
    depot: DepotCorrections,
    portee: CoroutineScope,
    demande: DemandeEcriture,
    accord: AccordSysteme,
) {
    // Nothing is drawn unless an exit is pending.
    if (nav.sortieEnAttente == null) return
    val context = LocalContext.current
    // A failed preview becomes null and is treated like no preview at all.
    val recalcule = apercuCorrection(f, e, depot)?.getOrNull()
    // Rien à écrire : aperçu sans métadonnées refusées et sans travail à faire.
    val refusees = recalcule?.a?.refuses?.isNotEmpty() == true
    // True when the preview exists, has a, refuses no metadata and has no work left, so the file
    // already matches and saving just means leaving.
    val enregistrable = recalcule != null && recalcule.a != null && !refusees && !recalcule.aFaire
    val enregistrer = {
        if (enregistrable) {
            // The draft is dropped because it adds nothing to the file.
            BrouillonsCorriger.oublier(f.id)
            nav.continuer()
        } else {
            // Writes with both copies kept on conflict, and the exit continues only when ok is
            // true.
            ecrireCorrection(
                f,
                e,
                depot,
                portee,
                demande,
                accord,
                context,
                RangementCorrection.ChoixConflit.GARDER_LES_DEUX,
                { b ->
                    ApresCorrection.annoncer(
                        ApresCorrection.Annonce(f.id, b, null),
                    )
                },
                { ok ->
                    if (ok) nav.continuer() else nav.rester()
                },
            )
        }
    }
    val quitterSansEnregistrer = {
        BrouillonsCorriger.oublier(f.id)
        nav.continuer()
    }
    // Dismissing the dialog keeps the user on the screen. Save is enabled only when not busy and
    // either nothing needs writing or the preview is writable.
    DialogueChoix(
        "Des changements ne sont pas enregistrés",
        { nav.rester() },
        listOf(
            Choix(
                "Enregistrer",
                tag = "sortie-enregistrer",
                actif = !e.occupe && (enregistrable || recalcule?.ecrivable == true),
                action = enregistrer,
            ),
            Choix(
                "Quitter sans enregistrer",
                tag = "sortie-quitter",
                action = quitterSansEnregistrer,
            ),
        ),
        Modifier.testTag("dialogue-sortie"),
        "Rester",
        "sortie-rester",
    ) {
        Text(
            "« Enregistrer » les écrit dans le fichier (Android demandera votre accord) ; " +
                "sinon, ils sont perdus.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Pas d'avertissement quand il n'y a rien à écrire.
        if (recalcule == null || (!recalcule.ecrivable && !enregistrable)) {
            // Example: if the preview failed (recalcule null), or it is not writable and still has
            // work to do, this warning appears.
            Text(
                "Ces changements ne peuvent pas être écrits ici.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
