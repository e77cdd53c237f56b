/*
 * Renders the detail of one personal list inside a lazy grid: a full-width header, an empty-state
 * line when the list has no titles, then one card per title, looked up by its key in the library
 * index. Tapping a resolved card, or the header's play button, passes the library ids from that
 * position onward to lireFichiersLocaux, skipping entries the index no longer resolves. The
 * per-title remove button, the header actions and the rename dialog all write through
 * StockListesPerso, addressed by the list id. The header keeps two local flags: one opens the
 * export-format menu and one shows the rename dialog.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.LibellesListes
import fr.talraria.acemymusic.coeur.ListePerso
import fr.talraria.acemymusic.coeur.RepriseLocale
import fr.talraria.acemymusic.donnees.StockListesPerso

// Détail d'une liste de titres personnels : en-tête (retour, nom, actions)
// puis les titres, résolus contre la bibliothèque.
internal fun LazyGridScope.detailListePerso(
    l: ListePerso,
    index: Map<String, FicheBiblio>,
    fiches: List<FicheBiblio>,
    retour: () -> Unit,
    stock: StockListesPerso,
    modele: RadiosViewModel?
) {
    pleineLargeur { EnteteListePerso(l, index, fiches, retour, stock, modele) }
    if (l.titres.isEmpty()) pleineLargeur {
        Text("Aucun titre dans cette liste.", style = MaterialTheme.typography.bodySmall)
    }
    // Items are keyed by the title key rather than the position, so each card keeps its remembered
    // click handler when another title is removed.
    itemsIndexed(l.titres, key = { _, t -> t.cle }) { i, liste ->
        // Titre résolu contre la bibliothèque (absent si l'entrée ne résout
        // plus) : la carte est alors inactive.
        val biblio = index[liste.cle]
        // The handler is rebuilt whenever the resolved title, list, index or position changes; for
        // an unresolved title it does nothing. Example: with five titles, clicking i = 2 plays the
        // third to fifth, minus any that no longer resolve.
        val clic = remember(biblio, l, index, i) {
            { if (biblio != null) jouerListePerso(l, index, i) }
        }
        Card(
            onClick = clic,
            modifier = Modifier.fillMaxWidth().testTag("titre-liste-perso"),
            enabled = biblio != null,
            content = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 12.dp)
                ) {
                    // An unresolved title shows its raw key, so the user can still identify it and
                    // remove it.
                    Text(biblio?.titre ?: liste.cle, modifier = Modifier.weight(1f))
                    // Removal stays enabled even on a disabled card, because the button passes
                    // actif = true.
                    BoutonTexte("✕", "Retirer le titre", true) { stock.retirerTitre(l.id, liste.cle) }
                }
            }
        )
    }
}

// Bouton texte de la barre de l'en‑tête, conventionnel :
// [contentDescription → libellé (TalkBack), Tag de test explicite]. Inactif
// ne purge rien (`onClick` restant branché, `enabled` au seul état de la
// surface).
/** Lit les titres de [l] trouvés dans la bibliothèque, à partir de la position [depuis]. */
private fun jouerListePerso(l: ListePerso, index: Map<String, FicheBiblio>, depuis: Int) =
    lireFichiersLocaux(
        l.titres.drop(depuis).mapNotNull { index[it.cle]?.id },
        origine = RepriseLocale.Origine.liste(l.nom),
    )

/**
 * The test tag is built from the first word of the label, lowercased: "Lire la liste" gives
 * "liste-lire" and "Retirer le titre" gives "liste-retirer". Two labels sharing a first word would
 * therefore share a tag.
 */
@Composable
internal fun BoutonTexte(
    glyphe: String,
    libelle: String,
    actif: Boolean,
    action: () -> Unit
) {
    TextButton(
        onClick = action,
        modifier = Modifier.semantics { contentDescription = libelle }
            .testTag("liste-${libelle.substringBefore(' ').lowercase()}"),
        enabled = actif
    ) { Text(glyphe) }
}

@Composable
private fun EnteteListePerso(
    l: ListePerso,
    index: Map<String, FicheBiblio>,
    fiches: List<FicheBiblio>,
    retour: () -> Unit,
    stock: StockListesPerso,
    modele: RadiosViewModel?
) {
    // The context is read here during composition because exporterListe runs later, inside a click
    // callback.
    val context = androidx.compose.ui.platform.LocalContext.current
    val etatRenommer = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val etatExport = remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedButton(onClick = retour, modifier = Modifier.testTag("retour-listes")) { Text("← Listes") }
        Text(l.nom, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
        Text(
            LibellesListes.titres(l.titres.size),
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
        )
        Row2 {
            // Play is enabled only when at least one title resolves. It starts from position 0, so
            // only the resolved titles are played.
            BoutonTexte("▶", "Lire la liste", l.titres.any { index.containsKey(it.cle) }) {
                jouerListePerso(l, index, 0)
            }
            BoutonTexte("✎", "Renommer la liste", true) { etatRenommer.value = true }
            BoutonTexte("⌫", "Vider la liste", l.titres.isNotEmpty()) { stock.vider(l.id) }
            BoutonTexte("🗑", "Supprimer la liste", true) {
                stock.supprimer(l.id)
                // Navigating back right after deletion keeps the screen from showing a list that
                // no longer exists in the store.
                retour()
            }
            BoutonTexte("⇪", "Exporter la liste", l.titres.isNotEmpty()) { etatExport.value = true }
            // Choix du format d'export
            DropdownMenu(expanded = etatExport.value, onDismissRequest = { etatExport.value = false }) {
                // There is one entry per FormatListe value, labelled with its enum name. Each
                // entry closes the menu before starting the export.
                FormatListe.entries.forEach { format ->
                    DropdownMenuItem(
                        text = { Text(format.name) },
                        onClick = {
                            etatExport.value = false
                            exporterListe(context, l, fiches, format)
                        }
                    )
                }
            }
        }
    }
    if (etatRenommer.value) {
        DialogueNom("Renommer", l.nom, "Nom de la liste") {
            etatRenommer.value = false
            // The dialog flag is cleared whatever the outcome; a null result leaves the name
            // unchanged.
            if (it != null) stock.renommer(l.id, it)
        }
    }
}
