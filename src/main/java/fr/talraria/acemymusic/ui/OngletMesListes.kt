/*
 * Builds the "Mes listes" tab as a lazy grid. With nothing selected, it shows a new-list button,
 * automatic proposals, the user's reorderable lists and a card for discarded tracks. With a
 * selection set, it shows the detail of that list or of the discarded tracks. Lists and discarded
 * tracks are read from `radios`. The library index is rebuilt off the main thread whenever
 * `vm.fiches` changes, and proposals are recomputed from the radio history after a short pause.
 * Both keeping a proposal and confirming the naming dialog go through `listesPerso.creer`.
 * `lireListe` plays only the titles the index can resolve to local files.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.LibellesListes
import fr.talraria.acemymusic.coeur.CleTitre
import fr.talraria.acemymusic.coeur.ListePerso
import fr.talraria.acemymusic.coeur.ListesPerso
import fr.talraria.acemymusic.coeur.ListesProposees
import fr.talraria.acemymusic.coeur.RepriseLocale
import fr.talraria.acemymusic.coeur.TitreEcarte
import fr.talraria.acemymusic.donnees.HistoriqueMaRadio
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Sentinel stored in `selection` and used as the discarded card's grid key; the `when` below tests
 * it before list ids, so this value always opens the discarded-tracks detail.
 */
private const val ECARTES = "@ecartes"

/**
 * Onglet « Mes listes » : propositions automatiques, listes perso et morceaux écartés,
 * ou le détail de l'élément sélectionné.
 */
@Composable
fun MesListesUi(vm: MaMusiqueViewModel, entete: @Composable () -> Unit) {
  val context = LocalContext.current
  val radios = getRadios(context)
  val modeleRadios = LocalModeleRadios.current
  val listesPerso by radios.listesPerso.etat.collectAsStateWithLifecycle()
  val listesModel by radios.humeurs.exclusions.collectAsStateWithLifecycle()
  val ecartes = listesModel.toutes
  // Les fiches de la bibliothèque, indexées hors du thread principal pour résoudre les titres d'une liste.
  val fiches by vm.fiches.collectAsStateWithLifecycle()
  // Plain `remember`: the index is not saved but rebuilt from `fiches`, and stays empty until the
  // first indexing ends, which `CarteListePerso` relies on to hide its absent count.
  val index = remember { mutableStateOf<Map<String, FicheBiblio>>(emptyMap()) }
  // Keyed on `fiches`, so a new library snapshot cancels any indexing still running and starts a
  // fresh one.
  LaunchedEffect(fiches) {
    index.value = withContext(Dispatchers.Default) { ListesPerso.indexer(fiches) }
  }
  // Le détail ouvert : null = liste ; sinon l'id d'une liste, ou ECARTES pour mes écartés.
  var selection by rememberSaveable { mutableStateOf<String?>(null) }
  var dialogue by remember { mutableStateOf(false) }
  // Codes des propositions déjà gardées, qui ne sont plus affichées.
  var propositionsRetirees by rememberSaveable { mutableStateOf(emptySet<String>()) }
  // L'historique de la radio, source des propositions.
  val proposeurMML = remember { HistoriqueMaRadio.de(radios) }
  val versionMML by proposeurMML.version.collectAsStateWithLifecycle()
  // Les propositions, recalculées quand l'historique ou les écartés changent.
  var propositions by remember { mutableStateOf<List<ListesProposees.Proposition>>(emptyList()) }
  // A change to either key cancels the running effect, including its pending delay, so only the
  // last change in a burst reaches the computation.
  LaunchedEffect(versionMML, ecartes) {
    // Petite attente avant de recalculer, pour regrouper les changements rapprochés.
    delay(300)
    // The result replaces the whole list; an empty history yields whatever
    // `ListesProposees.calculer` returns for no entries.
    propositions = withContext(Dispatchers.Default) { calculerPropositions(proposeurMML, ecartes) }
  }

  // The header is always the first full-width item, whichever view follows.
  Grille(320) {
    pleineLargeur { entete() }
    // Copied to a local `val` so that the null check and the comparisons below see one stable
    // value.
    val sel = selection
    when {
      sel == ECARTES -> {
        detailEcartes(ecartes, { selection = null }, radios.humeurs, modeleRadios)
      }
      // If `selection` holds an id that `liste` no longer finds, this branch fails and the
      // overview is shown, while `selection` keeps that id.
      sel != null && listesPerso.liste(sel) != null -> {
        val perso = listesPerso.liste(sel)!!
        detailListePerso(perso, index.value, fiches, { selection = null }, radios.listesPerso, modeleRadios)
      }
      else -> {
        pleineLargeur { BoutonNouvelleListe { dialogue = true } }
        // Propositions automatiques, avant les listes existantes.
        val affichees = propositions.filterNot { it.code.name in propositionsRetirees }
        // Grid keys must be unique; the prefix keeps proposal keys apart from list ids and the
        // `ECARTES` key.
        items(affichees, key = { "proposition-${it.code.name}" }) { proposition ->
          CarteProposition(proposition) {
            // `creer` returns null when it refuses to create a list. The proposal is then hidden
            // whether or not creation succeeded.
            val liste = radios.listesPerso.creer(proposition.nom, proposition.titres)
            if (liste == null) modeleRadios?.message("Trop de listes : supprimez-en une.")
            propositionsRetirees = propositionsRetirees + proposition.code.name
          }
        }
        // Les listes perso, déplaçables.
        val listes = listesPerso.listes
        // Keyed by list id, so a moved card keeps its identity. The position and current size let
        // each card decide which move arrows to show.
        itemsIndexed(listes, key = { _, l -> l.id }) { i, l ->
          CarteListePerso(
            l,
            index.value,
            i,
            listesPerso.listes.size,
            { selection = l.id },
            { de, a -> radios.listesPerso.deplacerListe(de, a) },
          )
        }
        // The discarded card appears only when at least one track is discarded.
        if (ecartes.any()) {
          item(key = ECARTES) {
            Card(onClick = { selection = ECARTES }, modifier = Modifier.fillMaxWidth().testTag("card-ecartes")) {
              Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Text("Mes morceaux écartés", style = MaterialTheme.typography.titleSmall)
                Text(LibellesListes.titres(ecartes.size), style = MaterialTheme.typography.bodySmall)
              }
            }
          }
        }
        // The empty state appears only when there are no own lists and no visible proposals.
        if (listesPerso.listes.isEmpty() && affichees.isEmpty()) {
          pleineLargeur { EtatVide("Aucune liste… encore !", "Crées-en une, ou écoute ta radio : l'app te propose des groupes tout seul.") }
        }
      }
    }
  }
  if (dialogue) {
    // Strips the "＋ " of the button text, so the field label reads "Nouvelle liste".
    val nommer = "＋ Nouvelle liste".removePrefix("＋ ")
    DialogueNom("Nouvelle liste", "", nommer) { nom ->
      dialogue = false
      // Null means the dialog was cancelled. A created list is opened at once by selecting its id.
      if (nom != null) {
        val neuve = radios.listesPerso.creer(nom, emptyList())
        if (neuve != null) selection = neuve.id
        else modeleRadios?.message("Trop de listes : supprimez-en une.")
      }
    }
  }
}

@Composable
private fun CarteProposition(proposition: ListesProposees.Proposition, garder: () -> Unit) {
  // The tag is lowercased with `Locale.ROOT`, so it does not depend on the device language.
  Card(
    modifier = Modifier.fillMaxWidth().testTag("proposition-${proposition.code.name.lowercase(Locale.ROOT)}"),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
  ) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
      Text(proposition.nom, style = MaterialTheme.typography.titleSmall)
      Text(proposition.code.explication, style = MaterialTheme.typography.bodySmall)
      // Shows the count, then at most three titles followed by an ellipsis, even when the list has
      // three titles or fewer.
      Text(
        "${LibellesListes.titres(proposition.titres.size)} : ${proposition.titres.take(3).joinToString(", ") { it.titre }}…",
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2,
      )
      Button(onClick = garder, modifier = Modifier.testTag("garder-proposition")) { Text("Garder") }
    }
  }
}

@Composable
private fun CarteListePerso(
  perso: ListePerso,
  index: Map<String, FicheBiblio>,
  rang: Int,
  total: Int,
  onClick: () -> Unit,
  deplacer: (de: Int, a: Int) -> Unit,
) {
  // Counts entries whose key has no library file. For example, 10 titles with 3 unknown keys give
  // "· 3 absents du téléphone".
  val absents = perso.titres.count { it.cle !in index }
  Card(
    onClick = onClick,
    modifier = Modifier.fillMaxWidth().testTag("carte-liste-perso"),
  ) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
      Text(perso.nom, style = MaterialTheme.typography.titleSmall, maxLines = 2)
      // Hidden while the index is empty, which covers the time before the first indexing and an
      // empty library.
      val avecAbsents = if (absents > 0 && index.isNotEmpty()) " · $absents absent${if (absents > 1) "s" else ""} du téléphone" else ""
      Text(LibellesListes.titres(perso.titres.size) + avecAbsents, style = MaterialTheme.typography.bodySmall)
      Row2 {
        // Plays from the first title, since `depuis` keeps its default of 0.
        TextButton(onClick = { lireListe(perso, index) }) { Text("Lire") }
        // Up is hidden on the first card and down on the last. With rang 2 of 5, the arrows call
        // `deplacer(2, 1)` or `deplacer(2, 3)`; a single list shows neither.
        if (rang > 0) TextButton(onClick = { deplacer(rang, rang - 1) }) { Text("↑") }
        if (rang < total - 1) TextButton(onClick = { deplacer(rang, rang + 1) }) { Text("↓") }
      }
    }
  }
}

/** Une rangée qui passe à la ligne, espacée de 4 dp. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Row2(contenu: @Composable () -> Unit) {
  FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
    contenu()
  }
}

/** Lecture locale des titres de la liste présents sur le téléphone, à partir du rang `depuis`. */
fun lireListe(l: ListePerso, index: Map<String, FicheBiblio>, depuis: Int = 0) {
  // Drops the first `depuis` entries, then keeps, in order, only those the index resolves. For
  // example, `depuis` = 2 on 5 titles with one unknown key gives 2 ids.
  val ids = l.titres.drop(depuis).mapNotNull { index[it.cle]?.id }
  // The playback origin is labelled with the list name.
  lireFichiersLocaux(ids, origine = RepriseLocale.Origine.liste(l.nom))
}

/** Invite à saisir un nom, partant de `depart` ; `fini` reçoit null si l'on annule. */
@Composable
fun DialogueNom(titre: String, depart: String, etiquette: String, fini: (String?) -> Unit) {
  // `remember` has no key, so `depart` is read only when the dialog first appears.
  var nom by remember { mutableStateOf(depart) }
  // Tapping outside and "Annuler" both report null; only OK reports the typed name.
  AlertDialog(
    onDismissRequest = { fini(null) },
    confirmButton = {
      TextButton(
        onClick = { fini(nom) },
        modifier = Modifier.testTag("valider-nom-liste"),
        enabled = nom.isNotBlank(),
      ) { Text("OK") }
    },
    dismissButton = { TextButton(onClick = { fini(null) }) { Text("Annuler") } },
    title = { Text(titre) },
    text = {
      OutlinedTextField(
        value = nom,
        onValueChange = { nom = it.take(60) },
        modifier = Modifier.fillMaxWidth().testTag("champ-nom-liste"),
        label = { Text(etiquette) },
        singleLine = true,
      )
    },
  )
}

/** Les propositions tirées de l'historique de la radio, hors titres écartés. */
private suspend fun calculerPropositions(
  historique: HistoriqueMaRadio,
  ecartes: List<TitreEcarte>,
): List<ListesProposees.Proposition> =
  ListesProposees.calculer(
    historique.entrees(),
    System.currentTimeMillis() / 1000,
    ZoneId.systemDefault(),
    ecartes.mapTo(HashSet()) { CleTitre.cleAime(it.artiste, it.titre) },
  )

/** Le bouton « ＋ Nouvelle liste », en tête de la vue d'ensemble. */
@Composable
private fun BoutonNouvelleListe(onClick: () -> Unit) {
  // `MesListesUi` reuses this label without its "＋ " prefix as the dialog field label.
  Button(onClick = onClick, modifier = Modifier.testTag("nouvelle-liste")) { Text("＋ Nouvelle liste") }
}

/** L'état vide : un titre et une phrase d'explication. */
@Composable
private fun EtatVide(titre: String, texte: String) {
  Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(titre, style = MaterialTheme.typography.titleMedium)
    // The explanation uses the `onSurfaceVariant` colour to set it apart from the title.
    Text(texte, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
