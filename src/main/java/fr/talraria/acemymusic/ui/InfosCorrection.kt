/*
 * Builds the diagnostic panel for one indexed file as a column of Info blocks: whether it needs
 * identifying, whether tag writing is safe, the cover decision, the last correction, its
 * tidy/rename state, the sources consulted and Discogs. Live values come from state flows on
 * radios.corrections and radios.locaux. A LaunchedEffect loads the slower facts into local state:
 * the cover decision, the last write, the last rename operation and the reason it is left alone.
 * The panel texts are rebuilt from that state on every recomposition. The undo button writes its
 * result into annulation, which then adds a final block.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.DecisionPochette
import fr.talraria.acemymusic.coeur.EcritureFaite
import fr.talraria.acemymusic.coeur.EtatFichierAIdentifier
import fr.talraria.acemymusic.coeur.FichiersAIdentifier
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.donnees.FichierIndexe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Explication factuelle du périmètre d’action : ces tags supportent-ils l’écriture, le fichier sera-t-il
*  renommé/rangé, pourquoi. */
@Composable
internal fun InfosCorrection(f: FichierIndexe) {
	val radios = LocalContext.current.getRadios()
	val corrections = radios.corrections
	val entrees by corrections.entrees.collectAsStateWithLifecycle()
	val recherches by corrections.recherches.collectAsStateWithLifecycle()

	val discogs by corrections.discogs.collectAsStateWithLifecycle()
	// Rechargées quand versionJournal change (nouvelle écriture au journal).
	val versionJournal by corrections.versionJournal.collectAsStateWithLifecycle()
	var decision by remember { mutableStateOf<DecisionPochette?>(null) }
	var derniere by remember { mutableStateOf<Pair<EcritureFaite, Boolean>?>(null) }
	var rangement by remember { mutableStateOf<Pair<Operation, Boolean>?>(null) }
	// Raison pour laquelle le fichier n’est pas rangé, s’il y en a une.
	var laisse by remember { mutableStateOf<String?>(null) }
	var annulation by remember { mutableStateOf<String?>(null) }
	// The effect restarts when f or versionJournal changes, so a new journal entry reloads every
	// value below; charger() runs before any query that depends on it.
	LaunchedEffect(f, versionJournal) {
		corrections.charger()
		decision = corrections.decisionPochette(f)
		derniere = corrections.derniereEcriture(f)
		// Rangement : dernière opération « nom » du fichier au journal (lue sur IO) ; annulable si elle fait
		// partie du dernier lot.
		rangement = withContext(Dispatchers.IO) {
			val dernier = radios.rangement.dernierLot()
			val toutes = radios.journal.toutes()
			toutes.lastOrNull { it.id == f.id && it.nature == "nom" }?.let { it to (it in dernier) }
		}
		// The followed-folder check comes first, so such a file shows that reason even when its
		// artist or title is also blank.
		laisse = when {
			corrections.suivi(f) ->
				"fichier d'un dossier suivi : l'appli écrit ses tags mais ne peut ni le renommer ni le ranger"
			f.artiste.isBlank() || f.titre.isBlank() -> "sans artiste ou sans titre dans les tags : corrigez d'abord les tags"
			else -> null
		}
	}
	val entree = entrees[f.id]
	// Raisons et doublons recalculés à partir des fiches connues de l’appli.
	val fiches by radios.locaux.fiches.collectAsStateWithLifecycle()
	// Recomputed only when f or the known records change; the duplicate flag compares this file
	// against the biblio of every record.
	val raisons = remember(f, fiches) {
		FichiersAIdentifier.raisons(
			f.biblio(),
			f.id in FichiersAIdentifier.doublons(fiches.values.map { it.biblio() }),
			f.ids().identifie)
	}
	// Ignored and corrected states win over the computed reasons, so a CORRIGE entry still reads
	// "corrigé" even if reasons remain.
	val aIdentifier = when {
		entree?.etat == EtatFichierAIdentifier.IGNORE -> "ignoré (le ${dateHeure(entree.le)})"
		entree?.etat == EtatFichierAIdentifier.CORRIGE -> "corrigé dans l'appli (le ${dateHeure(entree.le)})"
		raisons.isEmpty() -> "non : rien à signaler"
		else -> "oui" + (entree?.let { ", depuis le ${dateHeure(it.le)}" } ?: "")
	}
	// Most severe reasons are listed first.
	val triees = raisons.sortedByDescending { it.gravite }
	Info("Fichier à identifier", aIdentifier +
		triees.joinToString("") { "\n• ${it.libelle} : ${it.explication}" }, true)
	val surete = corrections.verdict(f)
	Info("Écriture des tags",
		(if (surete.sure) "sûre : " else "lecture seule : ") + surete.raison, true)
	Info("Pochette intégrée (décision)",
		decision?.let { (if (it.possible) "intégrable : " else "non : ") + it.raison }, true)
	val derniereTexte = derniere?.let { (faite, annulable) ->
		val nature = when (faite.nature) {
			"pochette" -> "pochette"
			"duree" -> "durée"
			else -> "tags"
		}
		nature + " le ${dateHeure(faite.le)}" +
			faite.changements.joinToString("") { "\n• $it" } +
			(if (faite.sources.isNotBlank()) "\nSources : ${faite.sources}" else "") +
			"\nAnnuler : " + (if (annulable) "disponible (copie de secours gardée)" else "plus possible (fichier changé depuis)")
	}
	Info("Dernière correction", derniereTexte ?: "aucune", true)
	// Bouton d’annulation, seulement si la dernière écriture est encore annulable.
	if (derniere != null && derniere!!.second)
	{
		// The button's outcome message is stored in annulation and shown in the last block.
		BoutonAnnulerEcriture(f) { annulation = it }
	}
	// A recorded rename takes precedence over the leave reason; only without one does "laissé" or
	// "pas encore rangé" appear.
	val rangementTexte = when {
		rangement != null -> {
			val (operation, annulable) = rangement!!
			operation.nomAvant + " (" + operation.dossierAvant + ") → " + operation.nomApres + " (" + operation.dossierApres + ") le " +
				dateHeure(operation.le) + (if (annulable)
					"\nAnnuler : disponible dans Ma musique → Ménage (↶ dernier lot)"
				else "")
		}
		laisse != null -> "laissé : $laisse"
		else -> "pas encore rangé"
	}
	Info("Ranger", rangementTexte, true)
	val sourcesTexte = recherches[f.id]?.let { (le, tags) ->
		"le ${dateHeure(le)}" + tags.etats.joinToString("") { etat ->
			val meilleur = tags.propositions.filter { it.source == etat.source }.maxOfOrNull { it.score }
			// A disabled source is reported before an error message, and a non-empty message means
			// failure.
			val detail = when {
				!etat.disponible -> "désactivé (${etat.message})"
				etat.message.isNotEmpty() -> "en panne (${etat.message})"
				else -> "${etat.n} proposition(s)" + (meilleur?.let { ", meilleur score $it %" } ?: "")
			}
			"\n• ${etat.source.nom} : $detail"
		}
	}
	Info("Sources consultées", sourcesTexte ?: "aucune recherche depuis l'ouverture de l'appli", true)
	// Stays null until a tag correction first queries Discogs.
	Info("Discogs", discogs?.raison ?: "pas encore demandé (au premier « Corriger les tags »)", true)
	annulation?.let { Info("Annulation", it, true) }
}
