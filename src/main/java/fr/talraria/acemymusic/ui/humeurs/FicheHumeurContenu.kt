/*
 * Builds the Compose content of one mood's sheet from state held outside it. The class receives
 * the mood, callbacks and shared State holders, and its Contenu extension reads them again on each
 * recomposition. The preview state fills the track-count line and decides whether the
 * listen-elsewhere section appears. The exclusions state drives the list of discarded tracks, and
 * the detail flag lifts that list's five-row cap. Changes go through app.humeurs, and user
 * feedback goes through the view model, sometimes with an undo action.
 */
package fr.talraria.acemymusic.ui.humeurs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Ecartes
import fr.talraria.acemymusic.coeur.humeur.EtatHumeurs
import fr.talraria.acemymusic.coeur.humeur.ExclusionsHumeur
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.coeur.humeur.LibellesHumeur
import fr.talraria.acemymusic.lecture.ApercuHumeur
import fr.talraria.acemymusic.ui.RadiosViewModel
import fr.talraria.acemymusic.ui.LigneExclu

// Le contenu de la feuille d'une humeur : titre, aperçu, lancement, actions,
// réglages fins et titres écartés.
class FicheHumeurContenu(
    private val humeur: Humeur,
    private val lancer: (Humeur) -> Unit,
    private val app: RadiosApp,
    private val exclusions: State<ExclusionsHumeur>,
    private val modele: RadiosViewModel,
    private val apercu: MutableState<ApercuHumeur?>,
    private val fermer: () -> Unit,
    private val renommer: MutableState<Boolean>,
    private val etat: State<EtatHumeurs>,
    private val detail: MutableState<Boolean>,
) {
    /**
     * Declared as a member extension on ColumnScope, it can only be called from inside a column's
     * content lambda, while still reading the constructor properties.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Contenu() {
      // La feuille défile : description et titres écartés peuvent être longs.
      Column(
          modifier =
              Modifier.fillMaxWidth()
                  .verticalScroll(rememberScrollState())
                  .padding(horizontal = 16.dp, vertical = 8.dp)
                  .testTag("fiche-humeur-feuille"),
          verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        Text(humeur.nom, style = MaterialTheme.typography.titleLarge)
        if (humeur.description.isNotBlank()) {
          Text(humeur.description, style = MaterialTheme.typography.bodyMedium)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          EtiquettesHumeur(humeur)
        }
        // Combien de titres partiraient si on lançait l'humeur maintenant.
        val apercu = this@FicheHumeurContenu.apercu.value
        // While the preview is null the line shows an ellipsis. Otherwise it shows the count
        // label, followed by the widening reason in parentheses when elargi is set. For example,
        // nombre 12 with reason r gives the label for 12 followed by " (r)".
        val titres =
            apercu?.let {
              LibellesHumeur.titres(it.nombre) +
                  (it.elargi?.let { raison -> " ($raison)" } ?: "")
            } ?: "…"
        Text(titres, style = MaterialTheme.typography.titleSmall)
        // The tempo line is skipped both when there is no preview yet and when its total is zero,
        // so tempoConnu never receives a zero total.
        apercu
            ?.takeIf { it.total > 0 }
            ?.let {
              Text(
                  LibellesHumeur.tempoConnu(it.tempoConnu, it.total),
                  style = MaterialTheme.typography.bodySmall,
              )
            }
        // The button only calls lancer. The sheet is not closed here; fermer is called only after
        // a deletion.
        Button(
            onClick = { lancer(humeur) },
            modifier = Modifier.fillMaxWidth().testTag("lancer-humeur"),
        ) {
          LancerHumeurLibelle(humeur)
        }
        // Quand des titres manquent ou que la sélection a dû être élargie,
        // proposer d'écouter ailleurs.
        apercu
            ?.takeIf { it.manque > 0 || it.elargi != null }
            ?.let { AEcouterAilleursUi(humeur) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          ActionsHumeur(
              app = app,
              humeur = humeur,
              modeles = modele,
              fermer = fermer,
              renommer = renommer,
              etat = etat,
          )
        }
        // Réglages fins : une humeur livrée ne s'ajuste pas.
        if (!humeur.livree) {
          Text("Ajuster", style = MaterialTheme.typography.titleSmall)
          // Each change reported by ReglagesHumeur is passed straight to app.humeurs.modifier.
          ReglagesHumeur(h = humeur) { app.humeurs.modifier(it) }
        }
        // A mood with no entry in parHumeur gets an empty list, which hides the whole section
        // below.
        val ecartes = exclusions.value.parHumeur[humeur.id].orEmpty()
        // Titres écartés pour cette humeur, affichés seulement s'il y en a.
        if (ecartes.isNotEmpty()) {
          Text(
              "Pas pour cette humeur · ${LibellesHumeur.titres(ecartes.size)}",
              style = MaterialTheme.typography.titleSmall,
          )
          Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Rows are ordered by Ecartes.recents and then capped at five until detail is true.
            // For example, with 8 discarded tracks and detail false, 5 rows show; once detail
            // becomes true, all 8 show.
            Ecartes.recents(ecartes).take(if (detail.value) ecartes.size else 5).forEach {
              LigneExclu(it, "écarté le ") {
                // Each row reintegrates only its own track, identified by the key built from its
                // artist and title.
                app.humeurs.reintegrer(humeur.id, Ecartes.cle(it.artiste, it.titre))
              }
            }
          }
          // Action groupée réversible : tout rétablir, avec annulation possible.
          Row2(
              ecartes.size > 5 && !detail.value,
              { detail.value = true },
          ) {
            // The whole exclusions state is captured before toutRetablir. Undoing therefore
            // restores every mood's exclusions to that snapshot, not only this mood's. The boolean
            // passed to Row2 is true only when more than five tracks are discarded and the list is
            // not yet expanded.
            val avant = exclusions.value
            app.humeurs.toutRetablir(humeur.id)
            // The count in the message comes from ecartes as read during this composition, before
            // the restore clears them.
            modele.messageAnnulable(
                "${LibellesHumeur.titres(ecartes.size)} remis dans « ${humeur.nom} ».",
            ) { app.humeurs.restaurer(avant) }
          }
        }
      }
    }
}

/** Les critères de l'humeur en étiquettes, l'ordre en dernier. */
@Composable
private fun EtiquettesHumeur(humeur: Humeur) {
    // The chips have an empty onClick, so they only display the labels.
    LibellesHumeur.regle(humeur).forEach { AssistChip(onClick = {}, label = { Text(it) }) }
}

/** Libellé du bouton qui lance l'humeur. */
@Composable
private fun LancerHumeurLibelle(humeur: Humeur) {
    Text("Lancer « ${humeur.nom} »", maxLines = 1)
}

/**
 * Actions sur l'humeur : la masquer ou l'afficher dans la grille ; une humeur livrée se duplique
 * pour l'ajuster, une humeur à soi se renomme et se supprime (avec annulation).
 */
@Composable
private fun ActionsHumeur(
    app: RadiosApp,
    humeur: Humeur,
    modeles: RadiosViewModel,
    fermer: () -> Unit,
    renommer: MutableState<Boolean>,
    etat: State<EtatHumeurs>,
) {
    // masquee is recomputed from etat on each recomposition. The button passes its negation, so
    // each click toggles the state and the label follows.
    val masquee = humeur.id in etat.value.masquees
    OutlinedButton(onClick = { app.humeurs.masquer(humeur.id, !masquee) }) {
        Text(if (masquee) LibellesHumeur.AFFICHER else LibellesHumeur.MASQUER)
    }
    // The message uses the name returned for the copy, not the original mood's name.
    if (humeur.livree) {
        // Une humeur livrée ne s'ajuste pas : sa copie, si.
        OutlinedButton(onClick = {
            val copie = app.humeurs.dupliquer(humeur)
            modeles.message(LibellesHumeur.duplique(copie.nom))
        }) { Text(LibellesHumeur.DUPLIQUER) }
    } else {
        // This only raises the shared flag; the rename itself is handled wherever that flag is
        // observed.
        TextButton(onClick = { renommer.value = true }) { Text("Renommer") }
        // supprimer returns the undo action that is handed to the message. The sheet is closed
        // before the message is shown.
        TextButton(onClick = {
            val annuler = app.humeurs.supprimer(humeur.id)
            fermer()
            modeles.messageAnnulable(LibellesHumeur.supprimee(humeur.nom), annuler)
        }) { Text("Supprimer") }
    }
}
