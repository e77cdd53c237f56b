/*
 * Builds the Compose screen for correcting an indexed file's tags, along with helpers that decide
 * which panels to offer, step through them, and prefill tags from an online search. The screen
 * looks up the file among the app's indexed files and keeps all its state in a per-file draft from
 * BrouillonsCorriger, which is released when the screen is disposed. Effects drive that draft in
 * turn: they read the tags, start an automatic search, then handle any pending intention. chercher
 * either reuses a recent result or starts a new search in the screen's coroutine scope. Both paths
 * go through preremplirAuto, which fills choix, comparee and auto only once and moves the step on
 * to VERIFIER. Long recordings get only the fields and preview panels, and they skip both
 * recognition and the automatic search.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.AnneeOriginale
import fr.talraria.acemymusic.coeur.ApresEcriture
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.ChoixTags
import fr.talraria.acemymusic.coeur.EtapesCorriger
import fr.talraria.acemymusic.coeur.LotTagsDossier
import fr.talraria.acemymusic.coeur.MeilleureProposition
import fr.talraria.acemymusic.coeur.PreRemplissageTags
import fr.talraria.acemymusic.coeur.ResultatTags
import fr.talraria.acemymusic.coeur.TagsConnus
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.lecture.LecteurExtrait

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Panneaux retenus pour un long enregistrement : les champs et l'aperçu seulement. */
internal val PANNEAUX_LONG = listOf(PanneauCorriger.CHAMPS, PanneauCorriger.APERCU)

/** Champs proposés, avec leurs libellés, pour un long enregistrement : titre, auteur et année. */
private val CHAMPS_LONG: LinkedHashMap<ChampTag, String> = linkedMapOf(
    ChampTag.TITRE to "Titre",
    ChampTag.ARTISTE to "Auteur ou DJ",
    ChampTag.ANNEE to "Date (année)",
)

/** Quels panneaux proposer : tous, ou le sous-ensemble d'un long enregistrement. */
internal fun panneauxCorriger(long: Boolean): List<PanneauCorriger> =
    if (long) PANNEAUX_LONG else PanneauCorriger.entries.toList()

/** Le panneau réellement affiché : celui demandé s'il fait partie des panneaux proposés, sinon le
 *  premier d'entre eux. */
internal fun ongletMontre(panneaux: List<PanneauCorriger>, demande: PanneauCorriger?): PanneauCorriger =
    demande?.takeIf { it in panneaux } ?: panneaux.first()

/** L'onglet qui suit, pour la correction à la chaîne : la chaîne parcourt les panneaux d'avant
 *  l'aperçu et s'arrête à lui (aucun onglet suivant au-delà). */
internal fun ongletSuivant(panneaux: List<PanneauCorriger>, p: PanneauCorriger): PanneauCorriger? {
    // Example with PANNEAUX_LONG [CHAMPS, APERCU]: CHAMPS has index 0 and APERCU index 1, and 0 is
    // in 0..<1, so the result is APERCU. APERCU has index 1, which is outside the range, so the
    // result is null. If p is absent (index -1) or APERCU is absent (range 0..<-1 is empty), the
    // result is always null.
    val i = panneaux.indexOf(p)
    val apercu = panneaux.indexOf(PanneauCorriger.APERCU)
    return if (i in 0..<apercu) panneaux[i + 1] else null
}

/** Retour depuis l'écran de correction ; sans fournisseur, ne fait rien. */
internal val LocalRetourCorriger: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf { {} }

/** Pré-remplissage automatique depuis les propositions d'une recherche : ne s'applique que si rien
 *  n'a encore été prérempli, et rend les tags connus à mémoriser (ou null). */
internal fun preremplirAuto(
    e: EtatCorriger,
    r: ResultatTags?,
    dureeFichierS: Double? = null,
    identiteComplete: Boolean = true,
): TagsConnus? {
    // Once auto is set, a later search never overwrites the draft, and null tells the caller there
    // is nothing to store.
    if (e.auto != null) return null
    val lu = e.choix ?: return null
    // A failed or absent search counts as an empty proposal list, and preremplir may still return
    // null, which leaves the draft untouched.
    val propositions = r?.propositions ?: emptyList()
    val (preremplir, notes) = PreRemplissageTags.preremplir(lu, propositions, dureeFichierS, identiteComplete) ?: return null
    // The timestamp given to TagsConnus.depuis is in seconds since the epoch.
    val memoire = TagsConnus.depuis(notes, lu, System.currentTimeMillis() / 1000)
    e.choix = preremplir
    e.comparee = notes
    // Any cover chosen locally earlier is cleared together with the replaced choice.
    e.pochetteLocale = null
    e.auto = memoire
    allerVerifier(e)
    return memoire
}

/** Pendant un parcours de contrôle, passe au fichier suivant quand la recherche n'apporte rien de
 *  nouveau pour ce fichier. */
private fun sauterSansNouveaute(
    app: RadiosApp,
    id: Long,
    r: ResultatTags,
    e: EtatCorriger,
) {
    // Both conditions must hold: a control run must be active for this id, and the search must
    // have brought nothing new since last time.
    if (!ParcoursControle.actif(id) || !app.recherchesAuto.sansNouveaute(id, r)) return
    e.message = "Rien de nouveau depuis la dernière fois : fichier suivant."
    ParcoursControle.suivant(app, id)
}

/** Passe à l'étape « Vérifier » tant que l'on n'a pas dépassé l'identification. */
private fun allerVerifier(e: EtatCorriger) {
    // The step only moves forward from null or IDENTIFIER; a draft already past identification
    // keeps its step.
    if (e.etape == null || e.etape == EtapesCorriger.Etape.IDENTIFIER) e.etape = EtapesCorriger.Etape.VERIFIER
}

/** Reprend les tags connus mémorisés pour ce fichier, si rien n'a encore été prérempli et que le
 *  choix est intact. */
internal fun reprendreConnus(e: EtatCorriger, t: TagsConnus?) {
    val lu = e.choix ?: return
    // Stored tags apply only to an unedited choice, and setting auto also keeps a later
    // preremplirAuto from replacing them.
    if (t == null || e.auto != null || !PreRemplissageTags.intact(lu)) return
    e.choix = t.dansChoix(lu)
    e.pochetteLocale = null
    e.auto = t
    allerVerifier(e)
}

/**
 * id is the key of the file in the app's indexed files; when navigation is given and has a top
 * entry, an exit guard is installed for it.
 */
@Composable
fun EcranCorrigerTags(
    id: Long,
    retour: () -> Unit,
    navigation: EtatNavigation? = null,
) {
    val app = LocalContext.current.radios
    val corrections = app.corrections
    val fiches by app.locaux.fiches.collectAsStateWithLifecycle()
    // indexe is null when the file is no longer in the index; the screen then shows only a message
    // and the trash button.
    val indexe = fiches[id]

    // Le brouillon de correction de ce fichier.
    val corriger = remember(id) { BrouillonsCorriger.pour(id) }
    // À l'ouverture, le brouillon n'est plus occupé.
    LaunchedEffect(id) { corriger.occupe = false }
    // The draft for this id is released when the screen leaves composition or when id changes.
    DisposableEffect(id) {
        onDispose { BrouillonsCorriger.oublier(id) }
    }
    // Garde posée sur la sortie de l'écran, d'après l'entrée au sommet de la navigation.
    navigation?.sommet?.cle?.let { cleSommet ->
        GardeSortieCorriger(navigation, cleSommet, corriger)
    }
    // Searches launched by chercher run in this scope, which is tied to the screen's composition.
    val portee = rememberCoroutineScope()

    // Le verdict de sûreté des corrections, recalculé quand la fiche change.
    val surete = remember(indexe) { indexe?.let { corrections.verdict(it) } }
    // Modification time and size are the keys of the read effect, so the tags are read again
    // whenever the file on disk changes.
    val modifie = indexe?.modifie
    val taille = indexe?.taille
    // Lit les tags du fichier et prépare le choix, sauf si le brouillon porte déjà un choix fait sur
    // les mêmes champs.
    LaunchedEffect(modifie, taille) {
        if (indexe == null) return@LaunchedEffect
        val lu = corrections.lire(indexe)
        // A draft reused for the same unchanged file keeps the user's edits; the choice is rebuilt
        // only when none exists or the read fields differ from the previous reading.
        if (corriger.choix == null || corriger.lecture?.champs != lu.champs) {
            // Seuls les champs d'un verdict sûr sont acquis ; l'année est bornée d'après la date de
            // modification du fichier.
            val acquis = surete?.takeIf { it.sure }?.champs ?: emptySet()
            // modifie is scaled by 1000 before anneeMax computes the upper bound of the year
            // range.
            val plage = AnneeOriginale.anneeMax(indexe.modifie * 1000)
            corriger.choix = ChoixTags(lu.champs, acquis, anneeMax = plage)
        }
        corriger.lecture = lu
        // comparee is seeded from the first cleanup suggestion only if nothing has set it yet.
        if (corriger.comparee == null) corriger.comparee = corrections.nettoyage(indexe, lu.champs).firstOrNull()
        // Known tags are loaded and applied only when no intention is pending, so an intention
        // takes precedence over stored tags.
        if (corriger.intention == null) {
            app.tagsConnus.charger()
            reprendreConnus(corriger, app.tagsConnus.de(indexe.id))
        }
    }

    // Un long enregistrement (mix, émission) n'a droit qu'aux panneaux réduits ; le verdict est
    // recalculé à chaque nouvelle version des types de fichiers.
    val typesFichiers by app.typesFichiers.version.collectAsStateWithLifecycle()
    // A missing verdict counts as not long; only an explicit true restricts the panels.
    val long = remember(indexe, typesFichiers) { app.typesFichiers.verdict(id)?.long == true }
    val panneaux = panneauxCorriger(long)

    // Recherche en ligne lancée d'elle-même une fois les tags lus, si aucune n'a encore eu lieu, sauf
    // pour un long enregistrement ou un titre libre de droits.
    LaunchedEffect(corriger.lecture != null, long) {
        // Keyed on whether the tags have been read, so this runs once after the read. The
        // recherche flag stops a second search while one is in flight.
        if (!long && corriger.lecture != null && corriger.resultat == null && !corriger.recherche &&
            indexe != null && !app.libresDeDroits.estLibre(indexe.id)
        ) {
            // force = false lets chercher reuse a recent result instead of calling the service
            // again.
            chercher(indexe, corriger, corrections, portee, app, force = false)
        }
    }
    // Traite l'intention posée sur le brouillon (titre entendu, proposition de dossier, artiste,
    // reconnaissance) une fois les tags lus ; l'intention est effacée avant l'action.
    LaunchedEffect(corriger.lecture != null, corriger.intention, long) {
        if (indexe == null) return@LaunchedEffect
        val i = corriger.intention ?: return@LaunchedEffect
        if (corriger.lecture == null) return@LaunchedEffect
        // Clearing the intention changes this effect's key, so the effect relaunches, finds no
        // intention and returns at the guard above; the action therefore runs once.
        corriger.intention = null
        when (i) {
            is IntentionCorriger.TitreEntendu -> {
                corriger.choix = corriger.choix?.reconnu(i.artiste, i.titre, i.album, i.annee, "titre entendu")
                // Both the heard title and the folder proposal reset avance and land on the
                // preview at VERIFIER.
                corriger.avance = false
                corriger.onglet = PanneauCorriger.APERCU
                corriger.etape = EtapesCorriger.Etape.VERIFIER
            }
            is IntentionCorriger.PropositionDossier -> {
                corriger.choix = corriger.choix?.let { LotTagsDossier.preremplir(it, i.proposition) }
                corriger.avance = false
                corriger.onglet = PanneauCorriger.APERCU
                corriger.etape = EtapesCorriger.Etape.VERIFIER
            }
            is IntentionCorriger.Artiste -> {
                // The artist taken from the file name moves to the preview only if it actually
                // changed the artist field.
                corriger.choix = corriger.choix?.reconnu(i.nom, null, origine = "nom du fichier")
                if (corriger.choix?.modifie(ChampTag.ARTISTE) == true) {
                    corriger.onglet = PanneauCorriger.APERCU
                    corriger.etape = EtapesCorriger.Etape.VERIFIER
                }
            }
            IntentionCorriger.Reconnaitre -> when {
                // For long recordings, the same text goes to both ecoute and message; panel and
                // step stay unchanged.
                long -> {
                    corriger.ecoute =
                        "Mix ou long enregistrement : pas de reconnaissance (corrigez les champs à la main)."
                    corriger.message = "Mix ou long enregistrement : pas de reconnaissance (corrigez les champs à la main)."
                }
                // A royalty-free title is sent to the proposals panel in LIBRE mode instead of
                // being recognised.
                app.libresDeDroits.estLibre(indexe.id) -> {
                    corriger.ecoute =
                        "Titre libre de droits : pas de reconnaissance d'office ; ses sources dédiées sont dans Sources."
                    corriger.onglet = PanneauCorriger.PROPOSITIONS
                    corriger.etape = EtapesCorriger.Etape.IDENTIFIER
                    corriger.moyen = EtapesCorriger.Moyen.LIBRE
                }
                else -> {
                    corriger.onglet = PanneauCorriger.ECOUTER
                    corriger.etape = EtapesCorriger.Etape.IDENTIFIER
                    corriger.moyen = EtapesCorriger.Moyen.RECONNAITRE
                    // The callback applies the recognised fields. It counts as success only if the
                    // artist or the title changed, and EtapesCorriger.apresIdentification(ok)
                    // picks the next step.
                    ReconnaissanceCorriger.lancer(app, indexe, corriger) { r ->
                        corriger.choix = corriger.choix?.reconnu(r.artiste, r.titre, r.album, r.annee, r.par)
                        val ok = corriger.choix?.modifie(ChampTag.ARTISTE) == true ||
                            corriger.choix?.modifie(ChampTag.TITRE) == true
                        if (ok) corriger.onglet = PanneauCorriger.APERCU
                        corriger.etape = EtapesCorriger.apresIdentification(ok)
                    }
                }
            }
        }
    }

    // Without a file, the artist and title shown in the actions are empty strings.
    val (artistePres, titrePres) = indexe?.biblio()?.identite ?: ("" to "")

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { titreCorriger(indexe) },
                    navigationIcon = { RetourIcone(retour) },
                    actions = {
                        actionsCorriger(
                            c = corriger,
                            artistePres = artistePres,
                            titrePres = titrePres,
                            indexe = indexe,
                            id = id,
                        )
                    },
                )
                // Le bandeau du parcours de contrôle, sous la barre du haut.
                BandeauParcoursControle(id = id, retour = retour)
            }
        },
        bottomBar = {
            Column(modifier = Modifier.navigationBarsPadding()) {
                // La ligne du fichier corrigé, en bas de l'écran.
                if (indexe != null) LigneFichierCorrige(indexe)
                // La barre de lecture n'apparaît que si l'extrait en cours n'est pas celui de ce
                // fichier.
                val enCours by LecteurExtrait.enCours.collectAsStateWithLifecycle()
                // The bar stays hidden only while this very file's extract is the one playing.
                if (indexe == null || enCours != LecteurExtrait.idFichier(indexe.id)) BarreLecture()
            }
        },
    ) { marges ->
        if (indexe == null) {
            Column(Modifier.padding(marges).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A message left on the draft (for example after a deletion) takes precedence over
                // the default text.
                Text(corriger.message ?: "Ce fichier n'est plus dans l'index.")
                BoutonSortirCorbeille(corriger)
            }
        } else {
            BoxWithConstraints(Modifier.padding(marges).fillMaxSize().testTag("corriger-tags")) {
                ContenuBoiteCorriger(corriger, retour, panneaux, indexe, long, corrections, app, portee)(this)
            }
        }
    }

    // Les dialogues de l'écran ; après écriture, la série en cours est close et la correction
    // annoncée avec le fichier qui suit dans la série.
    DialoguesCorriger(indexe, corriger, navigation, sur = remember(id, retour) { { barre: String ->
        val serie = Navigation.seriesCorriger.remove(id) ?: emptyList()
        ApresCorrection.annoncer(ApresCorrection.Annonce(id, barre, ApresEcriture.suivant(serie, id), serie))
        retour()
    } })
}

/** Titre de la barre : le nom du fichier corrigé, coupé au milieu s'il ne tient pas. */
@Composable
private fun titreCorriger(indexe: FichierIndexe?) {
    TexteMilieu(indexe?.nom ?: "Corriger les tags")
}

/** Actions de la barre : lire le fichier, l'écouter ailleurs, passer en mode avancé ou simple. */
@Composable
private fun actionsCorriger(
    c: EtatCorriger,
    artistePres: String,
    titrePres: String,
    indexe: FichierIndexe?,
    id: Long,
) {
    val contexte = LocalContext.current
    if (indexe != null) {
        IconButton(onClick = { lireFichierLocal(contexte, id) }) { Icon(Icons.Filled.PlayArrow, "Lire le fichier") }
    }
    if (titrePres.isNotBlank()) servicesEcoute(contexte).firstOrNull()?.let { s ->
        TextButton(onClick = { ouvrirServiceEcoute(contexte, s, artistePres, titrePres) }) { Text(s.libelle, maxLines = 1) }
    }
    TextButton(onClick = { c.avance = !c.avance }, modifier = Modifier.testTag("corriger-mode")) {
        Text(if (c.avance) "Simple" else "Avancé")
    }
}

/** Lance une recherche en ligne des tags du fichier. Sans [force], reprend d'abord un résultat
 *  récent sans relancer le service, et passe au fichier suivant du parcours si rien n'est nouveau.
 *  [tags] remplace les champs lus ; [pair] est une saisie transmise au service. */
internal fun chercher(
    indexe: FichierIndexe?,
    corriger: EtatCorriger,
    corrections: DepotCorrections,
    scope: CoroutineScope,
    app: RadiosApp,
    force: Boolean = true,
    tags: ChampsTags? = null,
    pair: Pair<String, String>? = null,
) {
    // Nothing happens without a file, or without fields that are either given or already read.
    if (indexe == null) return
    // Les champs donnés, sinon ceux lus dans le fichier.
    val t = tags ?: corriger.lecture?.champs ?: return
    // Sans forcer, un résultat récent est repris tel quel.
    if (!force) {
        val memo =
            corrections.rechercheRecente(indexe)
                // Sinon la dernière recherche du dépôt, si elle a moins de 10 minutes.
                ?: corrections.recherches.value[indexe.id]?.takeIf {
                    // it.first is compared in seconds. Example: stored at 1000, a call at 1500
                    // gives 500 < 600 and reuses the result; a call at 1700 gives 700 and does
                    // not.
                    System.currentTimeMillis() / 1000 - it.first < 600
                }?.second
        if (memo != null) {
            corriger.resultat = memo
            // With no proposal in the reused result, the previous comparison stays.
            corriger.comparee = memo.propositions.firstOrNull() ?: corriger.comparee
            // Pas de pré-remplissage pour un fichier dont les tags connus sont déjà réglés.
            val auto =
                if (app.tagsConnus.regle(indexe.id)) {
                    null
                } else {
                    // Example: dureeMs 245000 gives 245.0 s; a null or zero duration passes null.
                    val dureeS = indexe.dureeMs?.takeIf { it > 0 }?.let { it / 1000.0 }
                    val lu = corriger.lecture?.champs ?: ChampsTags()
                    preremplirAuto(corriger, memo, dureeS, MeilleureProposition.identiteComplete(lu, indexe.nom))
                }
            // Mémorisation des tags connus hors du fil de l'écran.
            if (auto != null) scope.launch { app.tagsConnus.garder(mapOf(indexe.id to auto)) }
            // This path is only reached when force is false, so the control run may skip ahead
            // right away.
            sauterSansNouveaute(app, indexe.id, memo, corriger)
            return
        }
    }
    // Set before launching, so the automatic-search effect's !recherche guard sees a search in
    // progress.
    corriger.recherche = true
    scope.launch {
        // Any failure from the service becomes a null result, which preremplirAuto treats as no
        // proposals.
        val r = runCatching { corrections.rechercher(indexe, t, pair) }.getOrNull()
        corriger.resultat = r
        // La première proposition sert de comparaison ; à défaut, la précédente reste.
        corriger.comparee = r?.propositions?.firstOrNull() ?: corriger.comparee
        // Pas de pré-remplissage pour un fichier dont les tags connus sont déjà réglés.
        val auto =
            if (app.tagsConnus.regle(indexe.id)) {
                null
            } else {
                val dureeS = indexe.dureeMs?.takeIf { it > 0 }?.let { it / 1000.0 }
                val lu = corriger.lecture?.champs ?: ChampsTags()
                preremplirAuto(corriger, r, dureeS, MeilleureProposition.identiteComplete(lu, indexe.nom))
            }
        // Inside the coroutine, known tags are stored directly before the busy flag is lowered.
        if (auto != null) app.tagsConnus.garder(mapOf(indexe.id to auto))
        corriger.recherche = false
        // Sans [force], passer au fichier suivant du parcours si la recherche n'apporte rien de neuf.
        if (!force && r != null) sauterSansNouveaute(app, indexe.id, r, corriger)
    }
}

/** Le contenu d'un panneau de correction ; [surValider] reçoit les champs venus de l'écoute ou la
 *  saisie choisie parmi les propositions. */
@Suppress("LongParameterList")
@Composable
internal fun Panneau(
    panneau: PanneauCorriger,
    indexe: FichierIndexe,
    corriger: EtatCorriger,
    long: Boolean,
    surValider: (ChampsTags?, Pair<String, String>?) -> Unit,
) {
    when (panneau) {
        // CHAMPS_LONG limits the fields panel to title, author and year only for long recordings;
        // otherwise null is passed.
        PanneauCorriger.CHAMPS -> PanneauChamps(indexe, corriger, CHAMPS_LONG.takeIf { long })
        // Proposals forward only their chosen pair, and listening forwards only its fields,
        // matching chercher's pair and tags parameters.
        PanneauCorriger.PROPOSITIONS -> PanneauPropositions(indexe, corriger, chercher = { surValider(null, it) })
        PanneauCorriger.ECOUTER -> PanneauEcouter(indexe, corriger, chercher = { surValider(it, null) })
        PanneauCorriger.POCHETTE -> PanneauPochette(indexe, corriger)
        PanneauCorriger.APERCU -> PanneauApercu(indexe, corriger)
    }
}
