/*
 * Builds the Compose screens of the duration tool. These are a summary card with a count and an
 * action button, a header that counts constats per case and shows measuring progress, one block
 * per constat, and the duration section of a file's info sheet. Everything reads from
 * context.radios.durees (measures, ignored ids, progress and version flows) and from the indexed
 * fiches. nombresDurees turns a constat list into per-case counts for ExplicationsDurees.
 * ActionsDuree holds the shared action row and the PC repair dialog, and both ConstatDuree and
 * InfosDuree use it.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.FichierIndexe
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.R
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.duree.CasDuree
import fr.talraria.acemymusic.coeur.duree.RegleDuree
import fr.talraria.acemymusic.coeur.menage.Constat
import fr.talraria.acemymusic.coeur.menage.Durees
import fr.talraria.acemymusic.coeur.menage.ecartDuree
import fr.talraria.acemymusic.lecture.LecteurFin
import kotlinx.coroutines.launch

/**
 * Remesure la durée d'un fichier.
 */

suspend fun remesurerDuree(app: RadiosApp, fichier: FichierIndexe) {
    // Just forwards to the app's durees service. Being suspend, it must run in a coroutine, as
    // InfosDuree does by launching it from its remembered scope.
    app.durees.remesurer(fichier)
}

/** Explications des cas de durée en une bande, avec leur nombre quand il est connu. */
@Composable
fun ExplicationsDurees(nombres: Map<CasDuree, Int>? = null) {
    // Each case gets a column with weight 1f, so every case takes an equal share of the width
    // whatever the length of its text.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (cas in CasDuree.entries) {
            // n is null when no map is given or the map lacks this case, and the label then has no
            // count prefix. With n = 3 and a court text "abc", the label reads "3 · Abc".
            val n = nombres?.get(cas)
            // The tag is built from cas.code, so tests can reach each case column separately.
            Column(Modifier.weight(1f).testTag("cas-${cas.code}")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label is dimmed only when the count is exactly 0. A null count keeps the
                    // normal colour.
                    Text(
                        text = (n?.let { "$it · " } ?: "") + cas.court.replaceFirstChar { it.uppercase() },
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = if (n == 0) MaterialTheme.colorScheme.onSurfaceVariant
                                else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    BoutonDetail(cas.libelle, cas.detail, tag = "detail-${cas.code}")
                }
                Text(
                    cas.phrase,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Gives every CasDuree entry a key, even with a count of 0, so ExplicationsDurees shows "0 · "
 * rather than no count. A constat for which Durees.cas returns null is counted nowhere. For
 * constats classified [A, A, B] with cases A, B and C, the result is A=2, B=1, C=0. The list is
 * scanned once per case.
 */
fun nombresDurees(l: List<Constat>): Map<CasDuree, Int> =
    CasDuree.entries.associateWith { cas ->
        l.count { Durees.cas(it) == cas }
    }

/** En-tête de l'outil durées : explications + avancement de la mesure. */
@Composable
fun EnteteDurees(constats: List<Constat>) {
    val context = LocalContext.current
    val durees = context.radios.durees
    // avancement is a (fait, total) pair collected from the durees flow, so the header recomposes
    // as measuring progresses.
    val avancement by durees.avancement.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ExplicationsDurees(nombresDurees(constats))
        val (fait, total) = avancement
        // A total of 0 hides both the text and the bar, which also keeps the fraction below from
        // dividing by zero. With fait = 30 and total = 120, the bar shows 0.25.
        if (total > 0) {
            Text(
                "Mesure des durées : $fait sur $total fichiers " +
                    "(une seule fois par fichier)",
                style = MaterialTheme.typography.labelSmall,
            )
            LinearProgressIndicator(
                progress = { fait.toFloat() / total },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Actions d'un signalement de durée, selon le cas, et explication de la réparation sur le PC.
 *  La réparation sur place n'est proposée que si [verificationDisponible]. */
@Composable
fun ActionsDuree(
    f: FichierIndexe,
    cas: CasDuree?,
    reelleMs: Long?,
    message: (String) -> Unit,
    verificationDisponible: Boolean = true,
) {
    val context = LocalContext.current
    val durees = context.radios.durees
    val scope = rememberCoroutineScope()
    val coherences = rememberAccordSysteme()
    // The State itself is passed on rather than its value, so the reads happen inside
    // ActionsDureeContent.
    val lecteur = LecteurFin.enCours.collectAsStateWithLifecycle()
    // « Réparer » ouvre l'explication de la réparation sur le PC.
    val expliquerReparation = remember { mutableStateOf(false) }
    // Set while a repair runs, so a second tap cannot start another on this file.
    val enCours = remember { mutableStateOf(false) }

    // FlowRow : quand le cas porte plusieurs actions, elles s'empilent au lieu de s'écraser
    // dans une seule rangée.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both MutableStates are passed as they are, so this row and this composable share them.
        // The dialog below appears once expliquerReparation becomes true.
        ActionsDureeContent(
            cas, context, f, reelleMs, scope, context.radios, message,
            verificationDisponible, coherences, lecteur, enCours, expliquerReparation,
        )
    }

    // The text looks up the measure's raison when the dialog is composed. A missing or blank
    // raison drops the "Ici :" prefix, and only REPARER_SUR_PC is shown.
    if (expliquerReparation.value) {
        AlertDialog(
            onDismissRequest = { expliquerReparation.value = false },
            confirmButton = {
                TextButton(onClick = { expliquerReparation.value = false }) {
                    Text(stringResource(R.string.compris))
                }
            },
            title = { Text("Réparer ce fichier") },
            text = {
                val raison = durees.mesure(f.id)?.raison?.takeIf { it.isNotBlank() }
                Text((raison?.let { "Ici : $it.\n\n" } ?: "") + REPARER_SUR_PC)
            },
        )
    }
}

/**
 * The PC repair steps, shown by the ActionsDuree dialog after any measured raison.
 */
const val REPARER_SUR_PC =
    "Le téléphone ne sait pas réparer ce fichier sans réencoder. Le programme de poste le " +
    "fait proprement : copie du son sans réencodage (ffmpeg), copie de secours, son " +
    "contrôlé identique, et « Annuler ».\n\n" +
    "1. Envoyez le fichier sur le PC (Ma musique › Transfert, ou un câble).\n" +
    "2. Dans le programme de poste : Ma musique › Ménage, carte « Durée des fichiers » : " +
    "« Vérifier mes fichiers » (les fichiers reçus du téléphone en font partie), puis « Réparer ».\n" +
    "3. Remettez le fichier réparé sur le téléphone (Transfert) ; l'appli le remesure tout seul."

/** Une icône ⓘ qui ouvre l'explication d'un terme. */
@Composable
fun BoutonDetail(titre: String, texte: String, tag: String) {
    // Each icon keeps its own ouvert state, so several icons on one screen open their own dialogs.
    // Both dismissing and the button close it.
    var ouvert by remember { mutableStateOf(false) }
    IconButton(onClick = { ouvert = true }, modifier = Modifier.size(32.dp).testTag(tag)) {
        Icon(
            Icons.Outlined.Info,
            contentDescription = "En savoir plus : $titre",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    if (ouvert) {
        AlertDialog(
            onDismissRequest = { ouvert = false },
            title = { Text(titre) },
            text = { Text(texte) },
            confirmButton = {
                TextButton(onClick = { ouvert = false }) { Text(stringResource(R.string.compris)) }
            },
        )
    }
}

/** Un constat de durée : son cas, l'accès à la fiche du fichier et ses actions. */
@Composable
fun ConstatDuree(c: Constat, message: (String) -> Unit) {
    val contexte = LocalContext.current
    val radios = contexte.radios
    // A map of fiches by id, collected as state, so the block recomposes when the index changes.
    val index by radios.locaux.fiches.collectAsStateWithLifecycle()
    // Le fichier du constat est retrouvé par le premier de ses ids.
    val fichierIdx = index[c.ids.first()] ?: return
    // A constat whose case Durees.cas cannot tell is skipped, just like one whose file is missing
    // from the index. c.ids must not be empty, since first() throws on an empty list.
    val casDuree = Durees.cas(c) ?: return

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = casDuree.libelle,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f),
        )
        BoutonDetail(casDuree.libelle, casDuree.detail, tag = "detail-constat")
        // Opens the fiche on the file tab. A blank title falls back to the file name.
        TextButton(
            onClick = {
                val (artiste, morceau) = fichierIdx.biblio().identite
                Informations.ouvrir(DemandeInfos(
                    artiste, morceau.ifBlank { fichierIdx.nom },
                    onglet = OngletInfos.FICHIER, fichier = fichierIdx.id))
            },
            modifier = Modifier.testTag("fiche-fichier"),
        ) {
            Text(stringResource(R.string.fiche_fichier))
        }
    }
    Text(casDuree.phrase, style = MaterialTheme.typography.bodySmall)

    // reelleMs is read straight from the measure at composition and is null when the file has no
    // measure.
    ActionsDuree(
        f = fichierIdx,
        cas = casDuree,
        reelleMs = radios.durees.mesure(fichierIdx.id)?.reelleMs,
        message = message,
        // « Réparer » sur place seulement tant qu'aucune correction n'a été faite.
        verificationDisponible = c.corrections.isEmpty(),
    )
}

@Composable
fun CarteDurees(constats: List<Constat>, corrigeables: Int, ouvrir: () -> Unit) {
    // Shows the constat count, one button that calls ouvrir, and the per-case counts of the same
    // list.
    Card(
        Modifier.fillMaxWidth().testTag("carte-durees"),
        colors = CardDefaults.cardColors(),
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${constats.size}",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    "  durées à revoir",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // Same test tag on both branches. A filled button is used when some items can be
                // fixed on the phone. Otherwise the outlined one shows every constat.
                if (corrigeables > 0) {
                    Button(
                        onClick = ouvrir, modifier = Modifier.testTag("action-durees"),
                        content = CarteDureesCorrigeables(corrigeables),
                    )
                } else {
                    OutlinedButton(
                        onClick = ouvrir, modifier = Modifier.testTag("action-durees"),
                        content = CarteDureesConstats(constats),
                    )
                }
            }
            // The counts are recomputed from the whole list on each composition.
            ExplicationsDurees(nombresDurees(constats))
        }
    }
}

/** Où en est la durée de ce son, vue depuis la fiche du fichier : cas signalé, écart mesuré
 *  et actions, ou sinon l'état de la mesure. */
@Composable
fun InfosDuree(f: FichierIndexe) {
    val context = LocalContext.current
    val durees = context.radios.durees
    val scope = rememberCoroutineScope()
    val version by durees.version.collectAsStateWithLifecycle()
    var effort by remember { mutableStateOf<String?>(null) }
    // Keyed on version and f, so a new durees version re-reads the measure. Between versions the
    // cached value is kept.
    val mesure = remember(version, f) { durees.mesure(f.id) }
    // Recalculé à chaque nouvelle version des durées.
    val ignore = remember(version, f) { f.id in durees.ignores() }
    // Un signalement ignoré n'affiche aucun cas.
    val cas = when {
        // Cases are chosen in this order: ignored gives null. Otherwise the measured case is used,
        // then the case stored in biblio. If neither exists, A_VERIFIER is used only when the file
        // was never measured and RegleDuree.doute flags its format, size, duration and bitrate.
        // Otherwise the result is null.
        ignore -> null
        else -> mesure?.cas ?: f.biblio().duree ?: if (
            mesure == null && RegleDuree.doute(f.format, f.taille, f.dureeMs, f.debitKbps)
        ) CasDuree.A_VERIFIER else null
    }
    Column(
        Modifier.fillMaxWidth().testTag("infos-duree"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            "Durée du son",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (cas != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    cas.libelle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f, fill = false),
                )
                BoutonDetail(cas.libelle, cas.detail, tag = "detail-fiche")
            }
            Text(cas.phrase, style = MaterialTheme.typography.bodySmall)
            // L'écart mesuré, avant les actions.
            if (mesure != null) {
                Text(
                    ecartDuree(mesure),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Messages from the actions land in effort and are shown at the bottom of this column.
            ActionsDuree(f, cas, mesure?.reelleMs, message = { effort = it })
        } else if (ignore) {
            Text("signalement ignoré", style = MaterialTheme.typography.bodyMedium)
        } else if (!RegleDuree.mesurable(f.nom.substringAfterLast('.', f.format))) {
            Text("non mesurée (format lu tel quel par Android)", style = MaterialTheme.typography.bodyMedium)
        } else if (durees.mesure(f)) {
            Text("juste : le son va jusqu'au bout de la durée affichée", style = MaterialTheme.typography.bodyMedium)
        } else {
            // The launch uses the composable's scope, so it is cancelled if this section leaves
            // composition.
            TextButton(
                onClick = {
                    scope.launch { remesurerDuree(context.radios, f) }
                },
                modifier = Modifier.testTag("mesurer-duree"),
            ) { Text("Mesurer sa vraie durée") }
        }
        // effort stays shown until another message replaces it, and nothing here clears it.
        effort?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
    }
}
