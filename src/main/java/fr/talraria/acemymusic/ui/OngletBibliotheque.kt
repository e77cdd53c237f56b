/*
 * Builds the Library tab of Ma musique from the file list returned by fichesBiblio(). Most view
 * state is saved across recreation and keyed on cible, while the search text and sort order are
 * kept even when the target changes. Search and sort run in produceState off the main thread, and
 * their result trouves feeds the folder tree, the groups and finally the displayed files with
 * their playback origin. One header lambda, barre, is shared by all three layouts: MesListesUi,
 * FichiersAIdentifierUi, or a paginated Grille shown as rows or as a wall.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.ListesAuto
import fr.talraria.acemymusic.coeur.Pagination
import fr.talraria.acemymusic.coeur.ParcoursMaMusique
import fr.talraria.acemymusic.coeur.RepriseLocale
import fr.talraria.acemymusic.coeur.TitreListe
import fr.talraria.acemymusic.coeur.menage.AnalyseDoublons
import fr.talraria.acemymusic.donnees.VignettesBibliotheque
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Les vues que l'onglet propose en puces. */
private val VUES = listOf(
    VueBibliotheque.TITRES, VueBibliotheque.ARTISTES, VueBibliotheque.ALBUMS,
    VueBibliotheque.DOSSIERS, VueBibliotheque.LISTES, VueBibliotheque.MES_LISTES, VueBibliotheque.A_IDENTIFIER,
)

/**
 * L'onglet « Bibliothèque » de Ma musique : les fichiers locaux, cherchés et triés, vus par titres,
 * artistes, albums, dossiers ou listes thématiques, en liste ou en mur, puis Mes listes et les fichiers
 * à identifier. [cible] ouvre un dossier (« dossier:… »), un album (« album:… ») ou les fichiers à
 * identifier. L'en-tête est [ColonneBibliotheque].
 */
@Composable
fun OngletBibliotheque(vm: MaMusiqueViewModel, cible: String) {
    val context = LocalContext.current
    val app = context.getRadios()
    val fiches = fichesBiblio()
    // Helpers such as IdsFiches, trierFiches and GroupesBibliotheque read this holder, so a
    // running effect sees the latest files without being restarted.
    val fichesEtat = rememberUpdatedState(fiches)
    val vignettes = remember { VignettesBibliotheque.de(context) }
    val mur by vignettes.mur.collectAsStateWithLifecycle()
    // A new target resets the view, the open group and the folder.
    val vueEtat = rememberSaveable(cible) {
        // The start view comes from the target's prefix: "dossier:Music" opens DOSSIERS, "album:X"
        // opens ALBUMS, and anything unrecognised opens TITRES.
        mutableStateOf(
            when {
                cible.startsWith("dossier:") -> VueBibliotheque.DOSSIERS
                cible.startsWith("album:") -> VueBibliotheque.ALBUMS
                // This is an exact match against the constant, not a prefix test like the two
                // lines above it.
                cible == ParcoursMaMusique.A_IDENTIFIER -> VueBibliotheque.A_IDENTIFIER
                else -> VueBibliotheque.TITRES
            }
        )
    }
    var vue by vueEtat
    // substringAfter returns "" when the prefix is missing, and ifEmpty turns that into null, so
    // no group opens. For example, "album:Abbey Road" opens "Abbey Road", while "dossier:x" or a
    // bare "album:" opens nothing.
    val ouvertEtat = rememberSaveable(cible) { mutableStateOf(cible.substringAfter("album:", "").ifEmpty { null }) }
    var ouvert by ouvertEtat
    // "dossier:Music" gives "Music"; any other target gives the empty string.
    val dossierEtat = rememberSaveable(cible) { mutableStateOf(cible.substringAfter("dossier:", "")) }
    val dossier by dossierEtat
    val seulementEtat = rememberSaveable(cible) { mutableStateOf(false) }
    // This state is not keyed on cible, so the search survives a change of target; the sort below
    // behaves the same way.
    val qEtat = rememberSaveable { mutableStateOf("") }
    var q by qEtat
    // The sort is saved by enum name, and valueOf converts it back on every composition.
    val triNom = rememberSaveable { mutableStateOf(TriBibliotheque.ARTISTE.name) }
    val tri = TriBibliotheque.valueOf(triNom.value)
    val filtreCompletude = rememberSaveable { mutableStateOf(FiltreCompletude.TOUS) }
    val parTaux = rememberSaveable { mutableStateOf(false) }
    // Set to true only while the produceState block below is computing; the header reads it
    // through calculListeEtat.
    val calculListe = remember { mutableStateOf(false) }
    val ajouterIds = remember { mutableStateOf(emptyList<Long>()) }
    val choix = remember { SelectionFichiers() }
    val listes = remember { mutableStateOf(emptyList<ListesAuto.Liste>()) }
    // Les vues que l'onglet ne propose pas (non contrôlés, doublons, libres, longs) n'ont ici ni compte ni calcul.
    val vide = remember { mutableStateOf(emptySet<Long>()) }
    val sansPochette = remember { mutableStateOf(false) }
    val examen = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val nonControles = remember { mutableStateOf<Set<Long>?>(null) }
    val doublonsConnus = app.menage.doublons.collectAsStateWithLifecycle()
    // While menage.doublons is still null, an empty analysis stands in, so CompteVues and the
    // header always receive a value.
    val doublons = remember { derivedStateOf { doublonsConnus.value ?: AnalyseDoublons(emptyList()) } }
    // remember keeps etatEmpreintes() from being called again on each recomposition.
    val etatEmpreintes = remember { app.menage.etatEmpreintes() }.collectAsStateWithLifecycle()

    // Les choix des fichiers disparus sont oubliés.
    LaunchedEffect(fiches) { choix.garder(IdsFiches(fichesEtat)) }
    // Les listes thématiques et automatiques, lues à l'ouverture de leur vue.
    LaunchedEffect(vue) {
        // The lists are reloaded each time the LISTES view is entered, and outside that view they
        // keep their last value.
        if (vue == VueBibliotheque.LISTES) listes.value = withContext(Dispatchers.Default) { ChargerListes(vm) }
    }
    // Recherche puis tri hors du thread principal ; la liste précédente reste affichée entre-temps.
    val trouves by produceState(emptyList<FicheBiblio>(), fiches, q, tri) {
        // Any change to fiches, q or tri cancels this block and restarts it, so only the latest
        // search sets value.
        calculListe.value = true
        // The query is read through qEtat, so the search uses its current text.
        value = trierFiches(tri, fichesEtat, qEtat)
        calculListe.value = false
    }
    // The folder tree is rebuilt only when the search result changes.
    val arbre = remember(trouves) { DossiersBiblio.arbre(trouves) }
    val arbreEtat = remember(arbre) { mutableStateOf<DossiersBiblio.Arbre?>(arbre) }
    // Each group is a name paired with its files. GroupesBibliotheque reads the view through
    // vueEtat, and vue is in the keys so a view change recomputes the groups.
    val groupes = remember(trouves, vue, listes.value) { GroupesBibliotheque(trouves, vueEtat, listes, fichesEtat).groupes() }
    // Albums : la complétude en cache règle les puces de filtre et le tri par taux.
    val completudes = rememberCompletudes(groupes.map { it.first }, vue == VueBibliotheque.ALBUMS)
    // The completeness filter and the rate sort apply only to albums. The open group is looked up
    // in the unfiltered groups, so an album hidden by the filter stays open.
    val groupesMontres =
        if (vue == VueBibliotheque.ALBUMS) filtrerAlbums(groupes, completudes, filtreCompletude.value, parTaux.value) else groupes
    // The origin records where playback came from: an artist in ARTISTES, a list in LISTES, and an
    // album in every other view.
    val origineGroupe: (String) -> String = { nom ->
        when (vue) {
            VueBibliotheque.ARTISTES -> RepriseLocale.Origine.artiste(nom)
            VueBibliotheque.LISTES -> RepriseLocale.Origine.liste(nom)
            else -> RepriseLocale.Origine.album(nom)
        }
    }

    // Les fichiers affichés et l'origine retenue pour leur lecture.
    val groupe = ouvert?.let { nom -> groupes.firstOrNull { it.first == nom } }
    // The order matters. DOSSIERS wins even if a group is open, then an open group, then TITRES.
    // TITRES uses the origin TOUT when the query is blank and recherche(q) otherwise. A group view
    // with nothing open shows no files, so both the play-all action and the count disappear.
    val (affiches, origine) = when {
        vue == VueBibliotheque.DOSSIERS ->
            DossiersBiblio.titres(trouves, dossier, seulementEtat.value) { it.dossier } to RepriseLocale.Origine.dossier(dossier)
        groupe != null -> groupe.second to origineGroupe(groupe.first)
        vue == VueBibliotheque.TITRES ->
            trouves to if (q.isBlank()) RepriseLocale.Origine.TOUT else RepriseLocale.Origine.recherche(q)
        else -> emptyList<FicheBiblio>() to RepriseLocale.Origine.TOUT
    }
    // The ids are recomputed only when the displayed files change.
    val ids = remember(affiches) { affiches.map { it.id } }
    // Each id is mapped to its position in ids: ids [42, 7] give {42=0, 7=1}. The map is passed
    // with ids to LectureAEcouter.
    val rangs = remember(ids) { HashMap<Long, Int>().apply { ids.forEachIndexed { rang, id -> put(id, rang) } } }
    // The page count goes back to 1 whenever the view, the open group, the folder, the query or
    // the wall mode changes.
    var pages by rememberSaveable(vue, ouvert, dossier, q, mur) { mutableIntStateOf(1) }
    // The views this tab does not offer share the same empty set, and until the unchecked files
    // are computed they count as empty.
    val compte = CompteVues(trouves, doublonsConnus, vide, vide, nonControles.value.orEmpty(), arbreEtat)

    // In the header, picking a view chip also closes any open group and clears the selection. The
    // count reads "1 titre" or "3 titres", and is hidden when no files are shown.
    val barre: @Composable () -> Unit = {
        ColonneBibliotheque(
            outils = {
                BarreOutils(
                    q = q,
                    changerQ = { q = it },
                    rechercher = "Rechercher un titre, un artiste, un album",
                    tag = "recherche-bibliotheque",
                    puces = VUES.map { v ->
                        Puce(
                            libelle = v.libelle,
                            compte = compte[v],
                            choisie = vue == v,
                            tag = "vue-${v.name.lowercase()}",
                            choisir = { vue = v; ouvert = null; choix.vider() },
                        )
                    },
                    compte = if (affiches.isEmpty()) null else "${affiches.size} titre" + if (affiches.size > 1) "s" else "",
                    extra = { MenuTri(tri, triNom) },
                    onTout = if (ids.isEmpty()) null else { { lireFichiersLocaux(ids, origine = origine) } },
                    actions = { BasculeMur(mur, vignettes::changerMur) },
                )
            },
            fichiersAffiches = vue == VueBibliotheque.TITRES || vue == VueBibliotheque.DOSSIERS || groupe != null,
            choix = choix,
            idsSelection = ids,
            app = app,
            dossierEtat = dossierEtat,
            seulementEtat = seulementEtat,
            filtreCompletudeEtat = filtreCompletude,
            parTauxEtat = parTaux,
            trouves = trouves,
            calculListeEtat = calculListe,
            calculGroupesEtat = remember { mutableStateOf(false) },
            ajouterIdsEtat = ajouterIds,
            vueEtat = vueEtat,
            ouvertEtat = ouvertEtat,
            nonControlesCalcules = nonControles,
            fiches = fichesEtat,
            doublons = doublons,
            etatEmpreintes = etatEmpreintes,
            selection = affiches,
            sansPochetteEtat = sansPochette,
            examenEtat = examen,
        )
    }

    // Every branch below, including the header, sees LocalBibliotheque as true.
    CompositionLocalProvider(LocalBibliotheque provides true) {
        when (vue) {
            VueBibliotheque.MES_LISTES -> MesListesUi(vm, barre)
            // The search text is passed on as the title filter of the files to identify.
            VueBibliotheque.A_IDENTIFIER -> FichiersAIdentifierUi(titre = q, mur = mur, entete = barre)
            else -> Grille(if (mur) 96 else 300) {
                // The header is the first item and spans the whole grid width.
                pleineLargeur(barre)
                // A group view with no open group shows only the wall of groups, with no
                // pagination.
                if (vue in GROUPES && groupe == null) {
                    murGroupes(
                        groupesMontres,
                        artistes = vue == VueBibliotheque.ARTISTES,
                        origine = origineGroupe,
                        ouvrir = { ouvert = it; choix.vider() },
                    )
                    // This leaves only the grid builder lambda; the add-to-list sheet further down
                    // still runs.
                    return@Grille
                }
                // The subfolder cards come before the files. Choosing one changes the folder,
                // which also resets the page count.
                if (vue == VueBibliotheque.DOSSIERS) cartesDossiers(arbre.enfants(dossier)) { dossierEtat.value = it; choix.vider() }
                // Only the first pages of affiches are shown, and afficherPlus extends them.
                val page = Pagination.page(affiches, pages)
                if (mur) {
                    // The action is built and run at once on each tap, and the wall does not look
                    // up covers here.
                    murFichiers(page, chercherPochette = false, selection = choix) { f -> LectureAEcouter(ids, rangs, f, origine)() }
                } else {
                    // Rows are keyed by file id, and the remembered action is rebuilt only when
                    // ids, rangs, the file or the origin changes.
                    items(page, key = { it.id }) { f ->
                        LigneFichier(
                            f,
                            detail = if (vue == VueBibliotheque.DOSSIERS) DossiersBiblio.relatif(f.dossier, dossier).ifEmpty { null } else null,
                            selection = choix,
                            action = remember(ids, rangs, f, origine) { LectureAEcouter(ids, rangs, f, origine) },
                        )
                    }
                }
                // Shows the "more" control based on the total size; each tap adds one page.
                afficherPlus(affiches.size, pages) { pages++ }
            }
        }
    }
    // « Ajouter à une liste… » de la barre de sélection.
    if (ajouterIds.value.isNotEmpty()) {
        // The titles come from all files, not just the displayed ones. Closing the sheet empties
        // ajouterIds, which removes it.
        val titres = fiches.filter { it.id in ajouterIds.value }.map(TitreListe::de)
        FeuilleAjouterAListe(titres) { ajouterIds.value = emptyList() }
    }
}

/** Les vues qui montrent des groupes (artistes, albums, listes) avant leurs titres. */
private val GROUPES = setOf(VueBibliotheque.ARTISTES, VueBibliotheque.ALBUMS, VueBibliotheque.LISTES)
