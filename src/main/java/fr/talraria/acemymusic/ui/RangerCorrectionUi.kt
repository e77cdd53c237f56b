package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.ConflitsNoms
import fr.talraria.acemymusic.coeur.RangementCorrection
import fr.talraria.acemymusic.coeur.RangementLot
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe

import kotlinx.coroutines.launch

/**
 * Le rangement d'une correction : la case à cocher, le dossier cible, puis une
 * ligne qui dit ce qui se passera (rangement impossible, conflit avec un
 * fichier existant, autre enregistrement, déjà en place ou déplacement).
 */
@Composable
fun CaseRanger(
    indexe: FichierIndexe,
    corriger: EtatCorriger,
    correction: ApercuCorrection,
) {
    val case = correction.case
    val dossier = case.dossier
    // Le dossier cible, affiché avant d'écrire ; un chemin par défaut sinon.
    val emplacement = dossier?.let { RangementCorrection.chemin(it) }
        ?: "Music/acemymusic/Artiste/Album/"
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            // null = retour au choix par défaut pour le dossier du fichier.
            checked = correction.ranger,
            enabled = case.possible,
            onCheckedChange = { coche ->
                corriger.ranger = if (coche == RangementCorrection.parDefaut(indexe.dossier)) {
                    null
                } else {
                    coche
                }
            },
            modifier = Modifier.testTag("ranger"),
        )
        Text(
            text = "Ranger dans « $emplacement »",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("ranger-chemin"),
        )
    }
    // Sous la case, une ligne qui explique l'issue du rangement.
    val gris = MaterialTheme.colorScheme.onSurfaceVariant
    val conflit = correction.conflit
    // Order matters: a reason blocks ranging even when the box is unchecked, and a conflict
    // outranks a distinct recording, which outranks the already-in-place case.
    when {
        case.raison != null -> Text(
            "Rangement impossible : ${case.raison}.",
            style = MaterialTheme.typography.bodySmall,
            color = gris,
            modifier = Modifier.testTag("ranger-raison"),
        )
        // Unchecked with no reason shows nothing, so conflict and move lines appear only when
        // ranging is chosen.
        !correction.ranger -> Unit
        conflit != null -> Text(
            "« ${conflit.existant.nom} » est déjà rangé " +
                "(${ConflitsNoms.libelle(conflit.nature)}) : " +
                "vous choisirez avant d'écrire.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("ranger-conflit"),
        )
        correction.distinct != null -> Text(
            "« ${correction.distinct!!.existant.nom} » est un autre enregistrement : " +
                "ce fichier-ci est rangé sous un nom distinct, rien n'est remplacé.",
            style = MaterialTheme.typography.bodySmall,
            color = gris,
            modifier = Modifier.testTag("ranger-distinct"),
        )
        !correction.deplace -> Text(
            "Déjà dans ce dossier.",
            style = MaterialTheme.typography.bodySmall,
            color = gris,
        )
        else -> Text(
            // Du dossier actuel du fichier à celui de la correction.
            "Dossier : ${RangementLot.dossierPropre(indexe.dossier)} → $emplacement",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("ranger-dossier"),
        )
    }
}

/**
 * Le texte d'un conflit de rangement : le fichier déjà rangé ne sera jamais écrasé.
 */
@Composable
fun TexteConflit(conflit: RangementCorrection.Issue.Conflit) {
    Text(
        text = "« ${conflit.existant.nom} » est déjà rangé ici, ${ConflitsNoms.libelle(conflit.nature)} : il ne sera jamais écrasé.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.testTag("conflit-texte"),
    )
}

/**
 * Les deux issues d'une correction qui rangerait sur un fichier existant :
 * « Garder les deux » donne un nom libre à ce fichier-ci, « Remplacer » envoie
 * le moins bon des deux à la corbeille d'Android.
 */
@Composable
fun choixConflit(
    f: FichierIndexe,
    c: RangementCorrection.Issue.Conflit,
    depot: DepotCorrections,
    choisir: (RangementCorrection.ChoixConflit) -> Unit,
): List<Choix> {
    // Recomputed only when the conflict changes, not on every recomposition.
    val meilleur = remember(c) { depot.rangerCorrection.correctionMeilleure(f, c.existant) }
    val garder = RangementCorrection.ChoixConflit.GARDER_LES_DEUX
    val rempl = RangementCorrection.ChoixConflit.REMPLACER
    return listOf(
        Choix(
            libelle = "Garder les deux",
            explication = "Ce fichier-ci s'appellera « ${c.nomLibre} ».",
            tag = "conflit-garder",
            action = remember(choisir) { { choisir(garder) } },
        ),
        Choix(
            libelle = "Remplacer",
            explication = if (meilleur) {
                "Ce fichier-ci est meilleur (débit, format, durée) : « ${c.existant.nom} » ira à la corbeille d'Android."
            } else {
                "« ${c.existant.nom} » est meilleur (débit, format, durée) : ce fichier-ci ira à la corbeille d'Android."
            },
            tag = "conflit-remplacer",
            action = remember(choisir) { { choisir(rempl) } },
        ),
    )
}

/**
 * Sort de la corbeille d'Android les fichiers que l'écriture y a envoyés,
 * après accord du système.
 */
@Composable
fun BoutonSortirCorbeille(corriger: EtatCorriger) {
    // No button at all when the writing sent nothing to the trash.
    val corbeille = corriger.corbeille ?: return
    val contexte = LocalContext.current
    val rangerCorrection =
        contexte.getRadios().corrections.rangerCorrection
    val systeme = rememberAccordSysteme()
    val portee = rememberCoroutineScope()
    // Blocks a second tap while the system request is pending.
    var occupe by remember { mutableStateOf(false) }

    TextButton(
        modifier = Modifier.testTag("annuler-ecriture"),
        enabled = !occupe,
        onClick = {
            occupe = true
            portee.launch {
                // Duplicate ids are dropped so each file is asked for once, even if it appears
                // twice in corbeille.
                val clefs = corbeille.map { it.id }.distinct()
                val demande = rangerCorrection.demandeCorbeille(clefs, false)
                if (!systeme.accord(demande)) {
                    // corbeille is kept on refusal, so the button stays and can be tried again.
                    corriger.message = "Refusé : le fichier reste dans la corbeille d'Android."
                } else {
                    rangerCorrection.sortirCorbeille(corbeille)
                    // Clearing corbeille removes the button on the next recomposition.
                    corriger.corbeille = null
                    corriger.message = "Fichier sorti de la corbeille : rien d'autre n'avait changé."
                }
                // Reset on both the refused and accepted paths.
                occupe = false
            }
        },
    ) { Text("Sortir la corbeille d'Android") }
}
