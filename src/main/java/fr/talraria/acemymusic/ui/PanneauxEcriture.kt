/*
 * Builds the panels and dialogs of a tag-correction screen and the routine that writes one
 * correction. PanneauChamps and the entry dialog edit the field choices held in the shared
 * EtatCorriger. PanneauApercu shows the preview from apercuCorrection, and its Écrire button only
 * stores a summary in e.confirmer. DialoguesCorriger reacts to e.saisie and e.confirmer: the first
 * opens a free-entry dialog, and the second calls ecrireCorrection at once or first asks who keeps
 * the name on a conflict. ecrireCorrection recomputes the preview, then either trashes the file in
 * favour of one already filed, or prepares tags and cover, asks Android for consent, applies,
 * renames and moves as planned, and reports through e.message, e.occupe and its callbacks.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.ApercuTags
import fr.talraria.acemymusic.coeur.ApresEcriture
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.ChoixTags
import fr.talraria.acemymusic.coeur.ConflitsNoms
import fr.talraria.acemymusic.coeur.CorrectionTags
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.PochetteEcriture
import fr.talraria.acemymusic.coeur.RangementCorrection
import fr.talraria.acemymusic.coeur.RangementLot
import fr.talraria.acemymusic.coeur.RenommageCorrection
import fr.talraria.acemymusic.coeur.Surete
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.donnees.normaliser
import fr.talraria.acemymusic.donnees.pochetteAEcrire
import fr.talraria.acemymusic.radios
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns null, or any text that is blank once printed, into "—" for display. DialoguesCorriger maps
 * "—" back to an empty field, so a real value of "—" would also start empty there.
 */
private fun Any?.texte(): String = this?.toString()?.takeIf(String::isNotBlank) ?: "—"

/**
 * Ligne « lecture seule » pour un fichier qu'on ne peut pas écrire ;
 * [afficherTexte] = false quand le panneau l'a déjà dit. Si le format est connu
 * et le dossier suivi, un bouton propose d'en autoriser la modification.
 */
@Composable
fun LigneLectureSeule(
    f: FichierIndexe,
    afficherTexte: Boolean = true,
) {
    // The verdict decides everything below: a writable file shows nothing at all.
    val contexte = LocalContext.current
    val surete = contexte.radios.corrections.verdict(f)
    if (surete.sure) return
    if (afficherTexte) {
        Text(
            "Lecture seule pour ce fichier (raison : ⓘ Informations).",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("lecture-seule"),
        )
    }
    // The permission button needs a known format and a tracked folder; an unknown format or
    // untracked file shows only the text.
    if (surete.format == null || !DossiersSuivis.estSuivi(f.id)) return
    // Dialog visibility is local to this line; DialogueDossiers gets a callback that closes it.
    var afficher by remember { mutableStateOf(false) }
    TextButton(
        onClick = { afficher = true },
        modifier = Modifier.testTag("autoriser-modification-dossier"),
    ) { Text("Autoriser la modification du dossier") }
    if (afficher) DialogueDossiers { afficher = false }
}

/**
 * Les champs un par un : valeur actuelle, valeur proposée (une case la prend)
 * et un bouton de saisie libre.
 */
@Composable
fun PanneauChamps(
    f: FichierIndexe,
    e: EtatCorriger,
    /** Non nul : seuls ces champs, avec ces libellés, sans proposition comparée. */
    simple: Map<ChampTag, String>? = null,
) {
    // The file-type card shows even before the tags are read.
    CarteTypeFichier(f)
    val choix = e.choix
    // choix stays null until the file's tags are read, so only a waiting text is shown.
    if (choix == null) {
        Text("Lecture du fichier…")
        return
    }
    // Passes false so only the permission button can appear here, never the read-only text.
    LigneLectureSeule(f, afficherTexte = false)
    e.lecture?.erreur?.let {
        Text(
            "Tags illisibles : $it",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
    // In simple mode no comparison is used, so no checkbox and no proposed value appear; the third
    // column then shows only typed values.
    val comparee = if (simple != null) null else e.comparee
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text("Champ", Modifier.weight(0.26f), style = MaterialTheme.typography.labelMedium)
        Text("Actuel", Modifier.weight(0.37f), style = MaterialTheme.typography.labelMedium)
        // Header is "Saisi" in simple mode, otherwise "Proposé" plus the compared proposal's name
        // when there is one.
        Text(
            simple?.let { "Saisi" } ?: ("Proposé" + (comparee?.let { " (${it.nom})" } ?: "")),
            Modifier.weight(0.37f),
            style = MaterialTheme.typography.labelMedium,
        )
    }
    // Simple mode lists only the map's keys, in the map's order; otherwise every ChampTag is
    // listed.
    val lignes = simple?.keys ?: ChampTag.entries
    lignes.forEach { champ ->
        val ecrivable = champ in choix.ecrivables
        // A modified field gets the primaryContainer colour so changes stand out.
        val modifie = choix.modifie(champ)
        Card(
            Modifier.fillMaxWidth(),
            colors =
                CardDefaults.cardColors(
                    containerColor =
                        if (modifie) {
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            MaterialTheme.colorScheme.surface
                        },
                ),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    (simple?.get(champ) ?: champ.libelle),
                    Modifier.weight(0.26f),
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    choix.actuels[champ].texte(),
                    Modifier.weight(0.37f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Column(Modifier.weight(0.37f)) {
                    // valeur is null without a comparison or when the proposal has nothing for
                    // this field.
                    val valeur = comparee?.champs?.get(champ)
                    val effacement = comparee != null && champ in comparee.effacer
                    // The "(à valider)" mark applies only to the year, and only when the proposal
                    // has one and choix.anneeAValider flags it.
                    val aValider =
                        champ == ChampTag.ANNEE && comparee != null && valeur != null &&
                            choix.anneeAValider(comparee)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox needs a writable field, a comparison, and either a proposed
                        // value or a proposed clearing; ticked means the field's current origin is
                        // this proposal, and unticking falls back to garder.
                        if (ecrivable && (valeur != null || effacement) && comparee != null) {
                            Checkbox(
                                checked = choix.origine(champ) == comparee.id,
                                onCheckedChange = { coche ->
                                    e.choix =
                                        if (coche) {
                                            choix.prendre(champ, comparee)
                                        } else {
                                            choix.garder(champ)
                                        }
                                },
                                modifier = Modifier.size(32.dp).testTag("prendre-${champ.cle}"),
                            )
                        }
                        // A clearing shows "(vide)" rather than the missing value.
                        Text(
                            if (effacement) {
                                "(vide)"
                            } else {
                                valeur.texte() +
                                    (if (aValider) " (à valider)" else "")
                            },
                            Modifier.weight(1f).testTag("propose-${champ.cle}"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The free-entry button only sets e.saisie; DialoguesCorriger opens the
                        // dialog for that field.
                        if (ecrivable) {
                            IconButton(
                                onClick = { e.saisie = champ },
                                modifier = Modifier.size(28.dp),
                            ) { Text(champ.libelle) }
                        }
                    }
                    // Shows the effective value when the field was changed from some other source
                    // than the compared proposal. Example: typed text has a null origin and shows
                    // "→ value (saisi)".
                    if (modifie && choix.origine(champ) != comparee?.id) {
                        Text(
                            "→ ${choix.valeur(champ).texte()}" +
                                (if (choix.origine(champ) == null) " (saisi)" else ""),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }
    }
}

/** Le calcul commun à l'aperçu et à l'écriture ; nul tant que les tags ne sont pas lus. */
fun apercuCorrection(
    f: FichierIndexe,
    e: EtatCorriger,
    depot: DepotCorrections,
    v: Surete = depot.verdict(f),
): Result<ApercuCorrection>? {
    // Returns null, not a failure, while the tags are unread; callers treat that as "still
    // reading".
    val choix = e.choix ?: return null
    val ranger = depot.rangerCorrection
    // Any exception in the computation becomes a failure; PanneauApercu shows its message as an
    // invalid value.
    return runCatching {
        // A cover is targeted when a cover URL was chosen or a local cover is set.
        val cible = choix.pochetteUrl != null || e.pochetteLocale != null
        val tags = CorrectionTags.apercu(choix.actuels, choix.voulus(), v, cible, f.nom)
        val suivi = depot.suivi(f)
        // The reason passed blocks filing: the verdict's reason for an unsafe file, the
        // tracked-folder text, else null.
        val case =
            RangementCorrection.case(
                tags.final,
                ranger.long(f.id),
                when {
                    !v.sure -> v.raison
                    suivi -> "fichier d'un dossier suivi : l'appli écrit ses tags mais ne peut ni le renommer ni le ranger"
                    else -> null
                },
            )
        // Moving needs a possible case; the user's e.ranger wins, and when it is null the default
        // comes from the current folder.
        val deplacer = case.possible && (e.ranger ?: RangementCorrection.parDefaut(f.dossier))
        val dossierCible = if (deplacer) case.dossier else null
        // deplace is stricter than deplacer: the target must differ from the current folder after
        // dossierPropre, compared ignoring case, so a change only in letter case is not a move.
        val deplace =
            dossierCible != null &&
                !RangementLot.dossierPropre(dossierCible).equals(RangementLot.dossierPropre(f.dossier), true)
        // When the file stays put, each candidate name goes through depot.nomLibre for this file;
        // when it moves, the name is passed on unchanged and clashes in the target are left to
        // planifier through existants.
        val nom =
            RenommageCorrection.nom(
                f.nom,
                tags.final,
                ranger.long(f.id),
                deplacer || RangementCorrection.dansBibliotheque(f.dossier),
            ) { if (!deplace) depot.nomLibre(f, it) else it }
        // The new name reaches the preview only if renaming is ticked, the file is safe and it is
        // not tracked; otherwise nomNouveau stays as computed by CorrectionTags.
        val tagsApercu =
            if (e.renommer && v.sure && !suivi) {
                tags.copy(nomNouveau = nom.nouveau)
            } else {
                tags
            }
        // Existing filed entries are fetched only for a real move, the only case where the target
        // folder differs.
        val existants = if (deplace) ranger.existants() else emptyList()
        // issue plans for a given conflict choice. It is run once with null for the default plan
        // and stored so ecrireCorrection can replan with the user's choice through r.plan.
        val issue = { given: RangementCorrection.ChoixConflit? ->
            RangementCorrection
                .planifier(
                    f.id,
                    tagsApercu.changements.isNotEmpty() || tagsApercu.pochette,
                    f.nom,
                    f.dossier,
                    tagsApercu.nomNouveau ?: f.nom,
                    dossierCible,
                    existants,
                    given,
                    ranger.fiche(f, tagsApercu.final),
                    ranger::ficheDe,
                ) { ranger.correctionMeilleure(f, it) }
        }
        // The second argument is the plan without a conflict choice.
        ApercuCorrection(tagsApercu, nom, case, deplacer, issue(null), issue)
    }
}

/** Les changements de tags, de pochette et de nom, une ligne chacun. */
fun lignesApercu(
    f: FichierIndexe,
    a: ApercuTags,
): List<String> =
    a.changements.map { "${it.libelle} : ${it.avant.texte()} → ${it.apres.texte()}" } +
        listOfNotNull(
            if (a.pochette) "Pochette intégrée remplacée" else null,
            a.nomNouveau?.let { "Nom : ${f.nom} → $it" },
        )

/** L'aperçu d'une correction, dossier de rangement compris ([f] : son dossier actuel). */
fun lignesApercu(
    f: FichierIndexe,
    r: ApercuCorrection,
): List<String> =
    lignesApercu(f, r.a) +
        listOfNotNull(
            r.case.dossier
                ?.takeIf { r.deplace }
                ?.let { "Dossier : ${RangementLot.dossierPropre(f.dossier)} → ${RangementCorrection.chemin(it)}" },
        )

/**
 * Shows what a write would do, using the same computation as the write, plus the rename, filing
 * and fingerprint options.
 */
@Composable
fun PanneauApercu(
    f: FichierIndexe,
    e: EtatCorriger,
) {
    val contexte = LocalContext.current
    val corrections = contexte.radios.corrections
    // The verdict and the tracked flag below are remembered per file, so they do not change while
    // e changes.
    val surete = remember(f) { corrections.verdict(f) }
    LigneLectureSeule(f, afficherTexte = false)
    // Stops the whole panel with a waiting text while the tags are unread.
    val calcul =
        apercuCorrection(f, e, corrections, surete)
            ?: run {
                Text("Lecture du fichier…")
                return
            }
    // On failure only the error text is shown, since both getOrNull calls below then return.
    calcul.exceptionOrNull()?.let { error ->
        Text("Valeur invalide : ${error.message}", color = MaterialTheme.colorScheme.error)
    }
    // The same result gives the tags and the name, then the full preview as ranger.
    val (tags, nom) = calcul.getOrNull()?.let { it.a to it.nom } ?: return
    val ranger = calcul.getOrNull() ?: return
    // aFaire false still lets the options below render.
    if (!ranger.aFaire) Text("Aucun changement choisi.")
    tags.changements.forEach { ligne ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(
                ligne.libelle,
                Modifier.weight(0.3f),
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                "${ligne.avant.texte()} → ${ligne.apres.texte()}",
                Modifier.weight(0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    if (tags.pochette) {
        Text("Pochette intégrée remplacée", style = MaterialTheme.typography.bodySmall)
    }
    // Un fichier de dossier suivi garde son nom : la case est décochée et grisée.
    val suivi = remember(f) { corrections.suivi(f) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A tracked file's box shows unticked and disabled whatever e.renommer holds, so the
        // stored choice survives.
        Checkbox(
            e.renommer && !suivi,
            { e.renommer = it },
            enabled = surete.sure && !suivi,
            modifier = Modifier.testTag("renommer"),
        )
        Text(
            "Renommer « Artiste - Titre (année).ext »",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (suivi && surete.sure) {
        Text(
            "Renommage impossible : fichier d'un dossier suivi : l'appli écrit ses tags mais ne peut ni le renommer ni le ranger.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("renommer-raison"),
        )
    }
    // Three outcomes: a new name, a name already in the expected form, or no name possible so the
    // old one is kept.
    if (e.renommer && surete.sure && !suivi) {
        when {
            tags.nomNouveau != null -> {
                Text(
                    "Nom : ${f.nom} → ${tags.nomNouveau}",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("nom-propose"),
                )
            }
            nom.conforme -> {
                Text(
                    "Nom : ${f.nom} (nom déjà conforme)",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("nom-conforme"),
                )
            }
            else -> {
                Text(
                    "Sans titre : le nom est gardé.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // CaseRanger gets the full preview to show the filing choice.
    CaseRanger(f, e, ranger)
    // Fields the tag computation refused are listed so the user knows they won't be written.
    if (tags.refuses.isNotEmpty()) {
        Text(
            "Non modifiable ici : ${tags.refuses.joinToString(", ")}",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Row(Modifier.testTag("empreinte-dans-fichier"), verticalAlignment = Alignment.CenterVertically) {
        // The choice is passed to depot.identifiantsAEcrire when the write runs.
        Checkbox(e.empreinteDansFichier, { e.empreinteDansFichier = it })
        Text(
            "Enregistrer l'empreinte dans le fichier " +
                "(quelques Ko, avec les identifiants MusicBrainz)",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The button does not write: it stores the summary in e.confirmer, and DialoguesCorriger
    // starts the write. It stays off while a write is busy or the preview is not writable.
    Button(
        onClick = { e.confirmer = lignesApercu(f, ranger).joinToString("\n") },
        enabled = ranger.ecrivable && !e.occupe,
        modifier = Modifier.testTag("ecrire-tags"),
    ) { Text("Écrire") }
    if (e.occupe) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    e.message?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
    }
    // Undo results come back as the panel's message.
    BoutonAnnulerEcriture(f) { e.message = it }
}

/**
 * Écrit la correction de [f]. Si le plan le veut, le fichier est mis à la
 * corbeille au profit d'un fichier déjà rangé ; sinon les tags et la pochette
 * sont préparés, l'accord d'Android demandé, puis le fichier renommé et rangé
 * selon le plan. [fin] reçoit le succès, [fermer] le message à afficher.
 */
fun ecrireCorrection(
    f: FichierIndexe,
    e: EtatCorriger,
    depot: DepotCorrections,
    portee: CoroutineScope,
    demande: DemandeEcriture,
    accord: AccordSysteme,
    contexte: Context? = null,
    choix: RangementCorrection.ChoixConflit? = null,
    fermer: (String) -> Unit = {},
    fin: (Boolean) -> Unit = {},
) {
    // With no tags read there is nothing to write; fin(false) is called with no message and
    // e.occupe untouched.
    val voulus = e.choix ?: return fin(false)
    // The preview is recomputed with a fresh verdict, so a file that became unwritable is refused
    // here.
    val r =
        apercuCorrection(f, e, depot)?.getOrNull()?.takeIf { it.ecrivable }
            ?: return fin(false)
    val a = r.a
    // The plan uses the user's conflict choice; a null plan aborts.
    val plan = r.plan(choix) ?: return fin(false)
    val rangerCorrection = depot.rangerCorrection
    // Set once the cover is fetched and read later by reussi, which shares this variable.
    var pochetteManquante = false
    // Marked busy before launching; echec, reussi and the trash branch each clear it.
    e.occupe = true

    fun echec(message: String?) {
        e.message = message
        e.occupe = false
        fin(false)
    }

    // nomDit receives the success flag from ranger and only picks which text goes to fermer.
    fun reussi(
        message: String,
        nomDit: Boolean = true,
        barre: String = message,
    ) {
        e.message = PochetteEcriture.message(message, pochetteManquante)
        // Les tags écrits deviennent les tags actuels.
        e.choix = ChoixTags(a.final, voulus.ecrivables, anneeMax = voulus.anneeMax)
        // Resets the options to their defaults for the next correction; a null ranger means the
        // default from parDefaut is used again.
        e.renommer = true
        e.ranger = null
        // An HD local cover is recorded as written for this file, in a separate coroutine.
        if (e.pochetteLocale == PochetteLocale.HD) {
            contexte?.radios?.let { app ->
                portee.launch { app.pochettesHd.noterEcrite(f.id) }
            }
        }
        e.pochetteLocale = null
        e.occupe = false
        fin(true)
        // fermer gets barre only after a full success with no missing cover and non-blank barre.
        // Example: a refused rename returns barre "" and false, so the full e.message is shown
        // instead.
        fermer(
            if (nomDit && !pochetteManquante && barre.isNotBlank()) barre else e.message ?: barre,
        )
    }

    portee.launch {
        // Les empreintes complétées peuvent changer le conflit ou le nom : on recalcule.
        r.distinct?.let { distinct ->
            if (rangerCorrection.completerEmpreintes(f, distinct.existant)) {
                val revu = apercuCorrection(f, e, depot)?.getOrNull()
                // A conflict that appears only now stops the write and asks the user to pick
                // Garder les deux or Remplacer.
                revu?.conflit?.let { conflit ->
                    echec(
                        "« " + conflit.existant.nom + " » est le " +
                            ConflitsNoms.libelle(conflit.nature) +
                            " : choisissez « Garder les deux » ou « Remplacer ».",
                    )
                    return@launch
                }
                // A recomputation that fails also counts as a changed name, because null differs
                // from plan.nomApres.
                if (revu?.plan(null)?.nomApres != plan.nomApres) {
                    echec("Nom revu après le calcul de l'empreinte : vérifiez l'aperçu puis écrivez.")
                    return@launch
                }
            }
        }
        // One series id is passed to every noterCorbeille, renommer and appliquer of this write,
        // tying them together.
        val serie = rangerCorrection.nouvelleSerie()
        // Trash branch: the plan keeps the already-filed file, so this one is trashed after system
        // consent and nothing is written into it.
        if (plan.corrigeALaCorbeille) {
            if (!accord.accord(rangerCorrection.demandeCorbeille(listOf(f.id), true))) {
                echec("Refusé : rien n'a changé.")
                return@launch
            }
            rangerCorrection.noterCorbeille(
                f.id,
                serie,
                "moins bon que « " + (r.conflit?.existant?.nom ?: "") + " » déjà rangé",
            )
            // The last trash entry for this file is kept in e.corbeille.
            e.corbeille = rangerCorrection.derniere(f.id)
            e.message =
                "« " + (r.conflit?.existant?.nom ?: "") +
                " », déjà rangé, est le meilleur des deux : ce fichier-ci est mis à la corbeille."
            // This branch reports success without calling reussi, so the choices in e are kept.
            e.occupe = false
            fermer("« " + (r.conflit?.existant?.nom ?: "") + " » gardé · ce fichier-ci mis à la corbeille")
            fin(true)
            return@launch
        }
        val pochettes = voulus.pochettesAEssayer
        val locale = e.pochetteLocale
        val octets: ByteArray? =
            when {
                // With no cover URLs, only a local cover can supply bytes, and none is fetched
                // when locale is null.
                pochettes.isEmpty() -> locale?.let { pochetteLocale(f, it, depot, contexte) }
                // With a context, picking and fetching the cover is left to depot.pochetteAEcrire.
                contexte != null -> depot.pochetteAEcrire(contexte, pochettes)?.octets
                else -> {
                    // Sans contexte : chaque taille tour à tour, la première non vide gagne.
                    val adresse =
                        pochettes.firstOrNull()?.let { PochetteEcriture.tailles(listOf(it)) } ?: emptyList()
                    var obtenue: PochetteEcriture.Obtenue? = null
                    // A null or empty download is skipped, the loop stops at the first usable one,
                    // and obtenue stays null if none works.
                    for (url in PochetteEcriture.tailles(pochettes)) {
                        val recus = depot.telechargerPochette(url)?.takeIf { it.isNotEmpty() } ?: continue
                        obtenue =
                            PochetteEcriture.Obtenue(
                                recus,
                                if (url in adresse) PochetteEcriture.Origine.ADRESSE else PochetteEcriture.Origine.REPLI,
                            )
                        break
                    }
                    obtenue?.octets
                }
            }
        // Missing means a cover was wanted, from URLs or locally, but no bytes came back.
        pochetteManquante = (pochettes.isNotEmpty() || locale != null) && octets == null
        // A missing cover aborts only when it was the sole change; otherwise writing goes on
        // without it and reussi adds the note.
        if (
            pochetteManquante &&
            a.changements.isEmpty() &&
            !plan.renomme &&
            !plan.deplace
        ) {
            echec(
                "Pochette introuvable : rien n'est écrit. Choisissez-en une autre " +
                    "dans l'onglet Pochette, ou réessayez plus tard.",
            )
            return@launch
        }
        // Collects the proposals the chosen fields came from, in field order. Example: title and
        // album from the same proposal with score 90 give one entry "Nom (score 90)" after
        // distinct.
        val sources =
            ChampTag.entries.mapNotNull { champ ->
                voulus.choix[champ]?.origine?.let { origine ->
                    e.resultat?.propositions?.firstOrNull { it.id == origine }
                }
            }
        val source =
            sources.distinct().joinToString(", ") { "${it.nom} (score ${it.score})" }
                .ifEmpty { "saisie à la main" }
        // A file is replaced only when the plan's trash id matches the conflicting existing file.
        val existant = plan.corbeille?.let { id -> r.conflit?.existant?.takeIf { it.id == id } }

        // Remplace le fichier moins bon s'il le faut, puis renomme et range :
        // (message, succès, texte de la barre).
        suspend fun ranger(ecrit: String?): Triple<String, Boolean, String> {
            val tagsEcrits = ecrit != null
            var remplace: String? = null
            // Replacing needs a separate system consent to trash the existing file; a refusal
            // leaves the written tags in place but skips renaming and moving.
            if (existant != null) {
                if (!accord.accord(rangerCorrection.demandeCorbeille(listOf(existant.id), true))) {
                    return Triple(
                        listOfNotNull(
                            ecrit,
                            "Remplacement refusé : « ${plan.nomApres} » n'est ni renommé ni rangé.",
                        ).joinToString(" "),
                        false,
                        "",
                    )
                }
                rangerCorrection.noterCorbeille(
                    existant.id,
                    serie,
                    "remplacé par un meilleur fichier (Corriger les tags)",
                )
                remplace = existant.nom
            }
            // Nothing to rename or move: success, with only the tag message and any replacement
            // note.
            if (!plan.renomme && !plan.deplace) {
                return Triple(
                    listOfNotNull(
                        ecrit,
                        remplace?.let { RangementCorrection.message(false, null, null, it) },
                    ).joinToString(" "),
                    true,
                    ApresEcriture.barre(tagsEcrits, false, null, remplace),
                )
            }
            // Renames and moves in one call, tied to the series; a false result keeps the tag
            // message and adds the refusal.
            if (!depot.renommer(f, plan.nomApres, plan.dossierApres, serie, "corriger les tags")) {
                return Triple(
                    listOfNotNull(ecrit, "Renommage refusé par Android.").joinToString(" "),
                    false,
                    "",
                )
            }
            // The list from rangement.derniersVides is read only after a move; otherwise it is
            // empty.
            val vides =
                if (plan.deplace) {
                    contexte?.radios?.rangement?.derniersVides ?: emptyList()
                } else {
                    emptyList()
                }
            return Triple(
                RangementCorrection.message(
                    tagsEcrits,
                    if (plan.renomme) plan.nomApres else null,
                    if (plan.deplace) plan.dossierApres else null,
                    remplace,
                    vides = vides,
                ),
                true,
                ApresEcriture.barre(
                    tagsEcrits,
                    plan.renomme,
                    if (plan.deplace) plan.dossierApres else null,
                    remplace,
                    vides = vides,
                ),
            )
        }

        // Nothing to put in the file, only renaming, moving or replacing: consent is still asked
        // for this file before ranger(null).
        if (a.changements.isEmpty() && octets == null) {
            demande.demander(listOf(f.id)) { ok ->
                if (!ok) {
                    echec("Refusé : rien n'a changé.")
                    return@demander
                }
                // The consent callback is not suspending, so the rest runs in a new coroutine.
                portee.launch {
                    val (message, range, barre) = ranger(null)
                    reussi(message, range, barre)
                }
            }
            return@launch
        }
        // The proposal behind the title, or else the album, chooses which identifiers to write.
        val cible =
            listOf(ChampTag.TITRE, ChampTag.ALBUM).firstNotNullOfOrNull { champ ->
                voulus.choix[champ]?.origine?.let { origine ->
                    e.resultat?.propositions?.firstOrNull { it.id == origine }
                }
            }
        // The third argument is true when the title or album actually changes.
        val identifiants =
            depot.identifiantsAEcrire(
                f,
                cible,
                a.changements.any { it.champ == ChampTag.TITRE || it.champ == ChampTag.ALBUM },
                e.empreinteDansFichier,
            )
        // Only the wanted fields that the preview shows as changed are sent to the depot.
        val changes = voulus.voulus().filterKeys { champ -> a.changements.any { it.champ == champ } }
        // Summary lines stored with the preparation; identifiers count only entries with a
        // non-null value.
        val lignes =
            a.changements.map { "${it.libelle} : ${it.avant.texte()} → ${it.apres.texte()}" } +
                listOfNotNull(
                    if (octets != null) "Pochette remplacée" else null,
                    if (identifiants.isNotEmpty()) {
                        "Identifiants MusicBrainz : ${identifiants.count { it.value != null }} écrits"
                    } else {
                        null
                    },
                )
        // Prepares first and asks for consent after; a refusal abandons the preparation, so
        // nothing reaches the file.
        depot.preparer(f, changes, octets, "tags", lignes, source, identifiants)
            .onFailure { echec(it.message) }
            .onSuccess { preparee ->
                demande.demander(listOf(f.id)) { ok ->
                    if (!ok) {
                        depot.abandonner(preparee)
                        echec("Refusé : rien n'a changé.")
                        return@demander
                    }
                    portee.launch {
                        // Applies under the same series, then renames and moves; a failure at
                        // either step ends in echec or a partial message.
                        depot.appliquer(preparee, serie)
                            .onFailure { echec(it.message) }
                            .onSuccess { ecrit ->
                                val (message, range, barre) = ranger(ecrit)
                                reussi(message, range, barre)
                            }
                    }
                }
            }
    }
}

/** Les octets d'une pochette locale (décidée ou HD). */
private suspend fun pochetteLocale(
    f: FichierIndexe,
    source: PochetteLocale,
    depot: DepotCorrections,
    contexte: Context?,
): ByteArray? =
    withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because it may read a file.
        when (source) {
            PochetteLocale.DECIDEE -> {
                // No decided cover, or a failed read, yields null, which counts as a missing
                // cover.
                val fichier = depot.pochetteDecidee(f)?.first ?: return@withContext null
                val brut = runCatching { fichier.readBytes() }.getOrNull() ?: return@withContext null
                // The raw bytes pass through normaliser before use.
                normaliser(brut)
            }
            // An HD cover needs the context; without it the result is null.
            PochetteLocale.HD -> contexte?.radios?.pochettesHd?.octets(f.id)
        }
    }

/**
 * Hosts the dialogs driven by EtatCorriger: the exit guard, free entry for e.saisie, and the
 * confirmation or conflict choice for e.confirmer.
 */
@Composable
fun DialoguesCorriger(
    f: FichierIndexe?,
    e: EtatCorriger,
    navigation: EtatNavigation? = null,
    sur: (String) -> Unit = {},
) {
    // Nothing shows without a selected file.
    if (f == null) return
    val contexte = LocalContext.current
    val corrections = contexte.radios.corrections
    // Writes started from dialog callbacks run in this composition's scope.
    val demarre = rememberCoroutineScope()
    val demande = rememberDemandeEcriture()
    val accord = rememberAccordSysteme()
    // The exit dialog is added only when navigation is provided.
    if (navigation != null) {
        DialogueSortieCorriger(navigation, f, e, corrections, demarre, demande, accord)
    }
    e.saisie?.let { champ ->
        var texte by
            remember(champ) {
                // The field starts with the current chosen value, or empty when there is none.
                mutableStateOf(e.choix?.valeur(champ).texte().takeIf { it != "—" } ?: "")
            }
        // The error is kept per field and cleared on each keystroke.
        var erreur by remember(champ) { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { e.saisie = null },
            title = { Text(champ.libelle) },
            text = {
                OutlinedTextField(
                    value = texte,
                    onValueChange = {
                        texte = it
                        erreur = null
                    },
                    isError = erreur != null,
                    singleLine = true,
                    modifier = Modifier.testTag("saisie-${champ.cle}"),
                    supportingText = { erreur?.let { Text(it) } },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        runCatching {
                            // saisir may throw on an invalid value; e.saisie is cleared only after
                            // it succeeds, so the dialog stays open with the error message.
                            e.choix = e.choix?.saisir(champ, texte)
                            e.saisie = null
                        }.onFailure { erreur = it.message }
                    },
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        e.choix = e.choix?.garder(champ)
                        e.saisie = null
                    },
                ) { Text("Garder") }
            },
        )
    }
    e.confirmer?.let { resume ->
        // Sans conflit de nom, on écrit tout de suite ; sinon on demande qui garde le nom.
        val conflit = remember(resume) { apercuCorrection(f, e, corrections)?.getOrNull()?.conflit }
        // Clearing e.confirmer first removes the dialog or effect so the write is not started
        // twice.
        val ecrire = { choix: RangementCorrection.ChoixConflit? ->
            e.confirmer = null
            ecrireCorrection(f, e, corrections, demarre, demande, accord, contexte, choix, sur)
        }
        if (conflit == null) {
            // Keyed on the summary, the effect runs the write once per confirmation.
            LaunchedEffect(resume) { ecrire(null) }
        } else {
            // choixConflit builds the options, each calling ecrire with its choice; dismissing
            // only clears e.confirmer.
            DialogueChoix(
                "Un fichier du même nom existe déjà",
                { e.confirmer = null },
                choixConflit(f, conflit, corrections, ecrire),
                Modifier.testTag("dialogue-ecrire"),
            ) {
                TexteConflit(conflit)
                Text(
                    "Copie de secours gardée, accord d'Android demandé ; ↶ Annuler remet tout.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
