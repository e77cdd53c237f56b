package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.DossiersBiblio
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.ListesAuto
import fr.talraria.acemymusic.coeur.Pagination
import fr.talraria.acemymusic.coeur.ParcoursMaMusique
import fr.talraria.acemymusic.coeur.RepriseLocale
import fr.talraria.acemymusic.coeur.StatsBibliotheque
import fr.talraria.acemymusic.donnees.VignettesBibliotheque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Les vues que l'onglet propose en puces. */
private val VUES = listOf(
    VueBibliotheque.TITRES, VueBibliotheque.ARTISTES, VueBibliotheque.ALBUMS,
    VueBibliotheque.DOSSIERS, VueBibliotheque.MES_LISTES, VueBibliotheque.A_IDENTIFIER,
)

/**
 * L'onglet « Bibliothèque » de Ma musique : les fichiers locaux, cherchés et triés, vus par titres,
 * artistes, albums ou dossiers, en liste ou en mur, puis Mes listes et les fichiers à identifier.
 * [cible] ouvre un dossier (« dossier:… »), un album (« album:… ») ou les fichiers à identifier.
 */
@Composable
fun OngletBibliotheque(vm: MaMusiqueViewModel, cible: String) {
    val context = LocalContext.current
    val fiches = fichesBiblio()
    val fichesEtat = rememberUpdatedState(fiches)
    val vignettes = remember { VignettesBibliotheque.de(context) }
    val mur by vignettes.mur.collectAsStateWithLifecycle()
    // A new target resets the view, the open group and the folder.
    val vueEtat = rememberSaveable(cible) {
        mutableStateOf(
            when {
                cible.startsWith("dossier:") -> VueBibliotheque.DOSSIERS
                cible.startsWith("album:") -> VueBibliotheque.ALBUMS
                cible == ParcoursMaMusique.A_IDENTIFIER -> VueBibliotheque.A_IDENTIFIER
                else -> VueBibliotheque.TITRES
            }
        )
    }
    var vue by vueEtat
    var ouvert by rememberSaveable(cible) { mutableStateOf(cible.substringAfter("album:", "").ifEmpty { null }) }
    var dossier by rememberSaveable(cible) { mutableStateOf(cible.substringAfter("dossier:", "")) }
    var seulement by rememberSaveable(cible) { mutableStateOf(false) }
    var q by rememberSaveable { mutableStateOf("") }
    val choix = remember { SelectionFichiers() }
    val listes = remember { mutableStateOf(emptyList<ListesAuto.Liste>()) }

    // Recherche puis tri hors du thread principal ; la liste précédente reste affichée entre-temps.
    val trouves by produceState(emptyList<FicheBiblio>(), fiches, q) {
        value = withContext(Dispatchers.Default) {
            TriBibliotheque.ARTISTE.trier(StatsBibliotheque.rechercher(fiches, q))
        }
    }
    val arbre = remember(trouves) { DossiersBiblio.arbre(trouves) }
    val groupes = remember(trouves, vue) { GroupesBibliotheque(trouves, vueEtat, listes, fichesEtat).groupes() }

    // Les fichiers affichés et l'origine retenue pour leur lecture.
    val groupe = ouvert?.let { nom -> groupes.firstOrNull { it.first == nom } }
    val (affiches, origine) = when {
        vue == VueBibliotheque.DOSSIERS ->
            DossiersBiblio.titres(trouves, dossier, seulement) { it.dossier } to RepriseLocale.Origine.dossier(dossier)
        groupe != null -> groupe.second to
            if (vue == VueBibliotheque.ARTISTES) RepriseLocale.Origine.artiste(groupe.first) else RepriseLocale.Origine.album(groupe.first)
        vue == VueBibliotheque.TITRES ->
            trouves to if (q.isBlank()) RepriseLocale.Origine.TOUT else RepriseLocale.Origine.recherche(q)
        else -> emptyList<FicheBiblio>() to RepriseLocale.Origine.TOUT
    }
    val ids = remember(affiches) { affiches.map { it.id } }
    val rangs = remember(ids) { HashMap<Long, Int>().apply { ids.forEachIndexed { rang, id -> put(id, rang) } } }
    var pages by rememberSaveable(vue, ouvert, dossier, q, mur) { mutableIntStateOf(1) }
    val compte = mapOf(
        VueBibliotheque.TITRES to trouves.size,
        VueBibliotheque.ARTISTES to trouves.map { it.cles.artisteMinuscules }.toSet().size,
        VueBibliotheque.ALBUMS to trouves.filter { it.album.isNotBlank() }.map { it.album }.toSet().size,
        VueBibliotheque.DOSSIERS to arbre.taille,
    )

    val barre: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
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
                basculeMur = mur,
                onBascule = vignettes::changerMur,
                onTout = if (ids.isEmpty()) null else { { lireFichiersLocaux(ids, origine = origine) } },
            )
            val coches = ids.filter { it in choix.ids }
            val (principale, autres) = actionsLotFichiers(
                choix, coches,
                ActionLot("▶ Écouter", "jouer-selection", coches.isNotEmpty()) {
                    lireFichiersLocaux(coches, origine = RepriseLocale.Origine.selection(coches.size))
                    choix.vider()
                },
            )
            BarreSelection(choix, ids, principale, autres)
            // Retour d'un artiste ou d'un album ouvert.
            ouvert?.let { nom -> OutlinedButton(onClick = { ouvert = null }) { Text("‹ $nom") } }
            if (vue == VueBibliotheque.DOSSIERS) {
                EnteteDossier(dossier, seulement, ids, { dossier = it; choix.vider() }, { seulement = it })
            }
            if (fiches.isEmpty()) {
                Text("Aucun fichier de musique trouvé : vérifiez l'accès à la musique, ou ajoutez un dossier suivi dans le Ménage.")
            }
        }
    }

    CompositionLocalProvider(LocalBibliotheque provides true) {
        when (vue) {
            VueBibliotheque.MES_LISTES -> MesListesUi(vm, barre)
            VueBibliotheque.A_IDENTIFIER -> FichiersAIdentifierUi(titre = q, mur = mur, entete = barre)
            else -> Grille(if (mur) 96 else 300) {
                pleineLargeur(barre)
                if ((vue == VueBibliotheque.ARTISTES || vue == VueBibliotheque.ALBUMS) && groupe == null) {
                    murGroupes(
                        groupes,
                        artistes = vue == VueBibliotheque.ARTISTES,
                        origine = { nom ->
                            if (vue == VueBibliotheque.ARTISTES) RepriseLocale.Origine.artiste(nom) else RepriseLocale.Origine.album(nom)
                        },
                        ouvrir = { ouvert = it; choix.vider() },
                    )
                    return@Grille
                }
                if (vue == VueBibliotheque.DOSSIERS) cartesDossiers(arbre.enfants(dossier)) { dossier = it; choix.vider() }
                val page = Pagination.page(affiches, pages)
                if (mur) {
                    murFichiers(page, chercherPochette = false, selection = choix) { f -> LectureAEcouter(ids, rangs, f, origine)() }
                } else {
                    items(page, key = { it.id }) { f ->
                        LigneFichier(
                            f,
                            detail = if (vue == VueBibliotheque.DOSSIERS) DossiersBiblio.relatif(f.dossier, dossier).ifEmpty { null } else null,
                            selection = choix,
                            action = remember(ids, rangs, f, origine) { LectureAEcouter(ids, rangs, f, origine) },
                        )
                    }
                }
                afficherPlus(affiches.size, pages) { pages++ }
            }
        }
    }
}
