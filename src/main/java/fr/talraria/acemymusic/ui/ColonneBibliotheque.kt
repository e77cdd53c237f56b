package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.RepriseLocale
import fr.talraria.acemymusic.coeur.menage.AnalyseDoublons
import fr.talraria.acemymusic.donnees.EtatEmpreintes

/**
 * En-tête de l'onglet « Bibliothèque » : outils, indicateur de calcul, barre de sélection, puis les
 * en-têtes propres à la vue courante et les messages d'état.
 */
@Composable
internal fun ColonneBibliotheque(
    outils: @Composable () -> Unit,
    fichiersAffiches: Boolean,
    choix: SelectionFichiers,
    idsSelection: List<Long>,
    app: RadiosApp,
    dossierEtat: MutableState<String>,
    seulementEtat: MutableState<Boolean>,
    filtreCompletudeEtat: MutableState<FiltreCompletude>,
    parTauxEtat: MutableState<Boolean>,
    trouves: List<FicheBiblio>,
    calculListeEtat: MutableState<Boolean>,
    calculGroupesEtat: MutableState<Boolean>,
    ajouterIdsEtat: MutableState<List<Long>>,
    vueEtat: MutableState<VueBibliotheque>,
    ouvertEtat: MutableState<String?>,
    nonControlesCalcules: State<Set<Long>?>,
    fiches: State<List<FicheBiblio>>,
    doublons: State<AnalyseDoublons>,
    etatEmpreintes: State<EtatEmpreintes>,
    selection: List<FicheBiblio>,
    sansPochetteEtat: MutableState<Boolean>,
    examenEtat: MutableState<Pair<Int, Int>?>,
) {
    // The caller owns every state holder. Delegating with `by` lets this composable read them and
    // write back the `var` ones, so each change reaches the caller and recomposes wherever it is
    // read.
    var dossier by dossierEtat
    var seulement by seulementEtat
    var filtreCompletude by filtreCompletudeEtat
    var parTaux by parTauxEtat
    val calculListe by calculListeEtat
    val calculGroupes by calculGroupesEtat
    var ajouterIds by ajouterIdsEtat
    val vue by vueEtat
    var ouvert by ouvertEtat
    val sansPochette by sansPochetteEtat
    val examen by examenEtat
    // Blocks appear in a fixed top-to-bottom order with 6 dp between them, and several can show at
    // once, for example the back button above an album's chips-free panel.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        outils()
        // The bar shows while either the list or the groups computation runs. It is indeterminate
        // because no progress value is passed.
        if (calculListe || calculGroupes) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("calcul-biblio"))
        }
        // Only the selection bar depends on this flag. The view headers below show whether or not
        // files are displayed.
        if (fichiersAffiches) {
            // Sélection réconciliée avec les fichiers courants (ids obsolètes écartés).
            val idsRetenus = remember(idsSelection, choix.ids) { idsSelection.filter { it in choix.ids } }
            // `visibles` receives the full idsSelection, while every action works on the
            // reconciled idsRetenus. For example, idsSelection [1,2,3] with choix.ids {2,3,9}
            // gives actions on [2,3]. Each action is enabled only when idsRetenus is non-empty.
            BarreSelection(
                s = choix, visibles = idsSelection,
                actions = actionsLotFichiers(
                    choix = choix, coches = idsRetenus,
                    principale =
                        ActionLot("▶ Écouter", "jouer-selection", idsRetenus.isNotEmpty()) {
                            // Plays the retained ids in their idsSelection order, with an origin
                            // built from their count.
                            lireFichiersLocaux(
                                idsRetenus,
                                origine = RepriseLocale.Origine.selection(idsRetenus.size),
                            )
                            // Each batch action clears the selection afterwards, so no checks
                            // carry over to the next action.
                            choix.vider()
                        },
                    autres = listOf(
                        ActionLot("Taguer la sélection…", "taguer-selection", idsRetenus.isNotEmpty()) {
                            TaguerDossier.selection(app, idsRetenus)
                            choix.vider()
                        },
                        ActionLot("Ajouter à une liste…", "ajouter-liste-selection", idsRetenus.isNotEmpty()) {
                            // Only stores the ids in caller-owned state. Nothing is added to a
                            // list inside this lambda.
                            ajouterIds = idsRetenus
                            choix.vider()
                        },
                    ) + if (vue != VueBibliotheque.NON_CONTROLES) emptyList() else listOf(
                        ActionLot("✓ Tags vérifiés (${idsRetenus.size})", "verifier-selection", idsRetenus.isNotEmpty()) {
                            // This action is appended only in the NON_CONTROLES view. It marks
                            // each retained id one at a time, and its label shows the count, e.g.
                            // "(3)" for three ids.
                            idsRetenus.forEach { app.controles.verifier(it) }
                            choix.vider()
                        },
                    ),
                ),
            )
        }
        // Barre « retour » d'un écran DÉPLIÉ par clic.
        ouvert?.let { libelle -> OutlinedButton(onClick = { ouvert = null }) { Text(libelle) } }
        // En-tête de filtre dossier.
        if (vue == VueBibliotheque.DOSSIERS) {
            // Changing the folder clears the selection, because the checked ids belonged to the
            // previous folder's files. Toggling `seulement` keeps the selection.
            EnteteDossier(dossier, seulement, idsSelection, { dossier = it; choix.vider() }, { seulement = it })
        }
        // NON CONTRÔLÉS : en-tête, en attente tant que le calcul n'a pas abouti.
        if (vue == VueBibliotheque.NON_CONTROLES) {
            // The waiting text stays while the unchecked set is still null, while the list is
            // being computed, or while no file is loaded. This way an empty idsSelection during
            // loading is not shown as zero files.
            EnteteNonControles(
                idsSelection = idsSelection,
                calculEnCours = nonControlesCalcules.value == null || calculListe || fiches.value.isEmpty(),
            )
        }
        // DOUBLONS : analyse et état des empreintes.
        if (vue == VueBibliotheque.DOUBLONS) {
            EnteteDoublons(doublons.value, etat = etatEmpreintes.value)
        }
        // LISTES : absent dans le détail d'une liste ouverte.
        if (vue == VueBibliotheque.LISTES && ouvert == null)
            // In the lists view the header disappears as soon as a list is opened, meaning ouvert
            // is non-null.
            EnteteListesThematiques()
        // ALBUMS : puces de complétude + bascule %.
        if (vue == VueBibliotheque.ALBUMS && ouvert == null) {
            // The chips are hidden inside an opened album. Both callbacks write straight into the
            // caller's state.
            PucesCompletude(filtre = filtreCompletude, changer = { filtreCompletude = it },
                parTaux = parTaux, changerTri = { parTaux = it })
        }
        // EN-TÊTE D'ALBUM OUVERT, au-dessus de la liste de ses titres.
        if (vue == VueBibliotheque.ALBUMS) ouvert?.let { album -> PanneauAlbumComplet(album, selection) }
        // Fichiers sans pochette, ou progression de la recherche des pochettes des dossiers.
        if (sansPochette) {
            // Copies the delegated property to a local val so the null check below can smart-cast
            // it.
            val examin = examen
            // With no scan running, the count of files without a cover is shown and pluralised
            // only above one: 0 gives "0 fichier", 2 gives "2 fichiers". Otherwise the pair is
            // shown as progress, e.g. (4, 10) gives "4 sur 10".
            val texte = if (examin == null) "${trouves.size} fichier${if (trouves.size > 1) "s" else ""} sans pochette : touchez une case du mur, ou ⋮ › Pochette…, pour en chercher une."
                        else "Recherche des pochettes des dossiers : ${examin.first} sur ${examin.second}…"
            Text(
                text = texte,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // This message appears in every view whenever the loaded list is empty, even next to the
        // NON_CONTROLES waiting text.
        if (fiches.value.isEmpty()) {
            Text(
                "Aucun fichier de musique trouvé : vérifiez l'accès à la musique, ou ajoutez un dossier suivi dans le Ménage.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** En-tête de la vue « Non contrôlés » : le compte, ou l'attente tant que le calcul n'a pas abouti. */
@Composable
private fun EnteteNonControles(idsSelection: List<Long>, calculEnCours: Boolean) {
    // n is the number of ids shown in the view. It is used only once calculEnCours is false.
    val n = idsSelection.size
    Text(
        if (calculEnCours) "Recherche des fichiers aux tags non contrôlés…"
        else "$n fichier${if (n > 1) "s" else ""} aux tags non contrôlés : cochez ceux relus, puis « ✓ Tags vérifiés ».",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** En-tête de la vue « Doublons » : les groupes trouvés, puis l'avancement des empreintes. */
@Composable
private fun EnteteDoublons(analyse: AnalyseDoublons, etat: EtatEmpreintes) {
    // Groups come from the findings and surplus files from a separate list, so each word is
    // pluralised on its own, e.g. "1 groupe de doublons · 2 fichiers en trop".
    val groupes = analyse.constats.size
    val enTrop = analyse.enTrop.size
    Text(
        "$groupes groupe${if (groupes > 1) "s" else ""} de doublons · $enTrop fichier${if (enTrop > 1) "s" else ""} en trop",
        style = MaterialTheme.typography.bodySmall,
    )
    // The fingerprint line shows while computation runs or while any items remain queued. Once
    // both stop, it disappears entirely.
    if (etat.enCours || etat.enAttente > 0) {
        Text(
            "Empreintes : ${etat.calculees} calculées, ${etat.enAttente} en attente…",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
