/*
 * Lays out the body of one title card from the width its BoxWithConstraints allows. BoiteContenu
 * supplies the scope, and CarteTitreContenu holds the card's values and renders when invoked with
 * that scope. Three MutableStates are shared with the caller and written by the handlers here.
 * annulable holds a file id and association for the undo strip, propager holds a file id or null,
 * and ecarte holds the refused file for the restore strip. Handlers call into app.etatTitres or
 * the association helpers first and then write these states, and the strips at the bottom read
 * them back on recomposition.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.EtatTitre
import fr.talraria.acemymusic.donnees.AssociationLocale
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.talraria.acemymusic.coeur.Annee
import fr.talraria.acemymusic.coeur.AssociationLisible
import fr.talraria.acemymusic.coeur.CandidatsAssociation
import fr.talraria.acemymusic.lecture.LecteurExtrait

/**
 * Wraps the rendering in BoxWithConstraints and passes every argument on unchanged. The nullable
 * surAime and videoId reach CarteTitreContenu as received, so it must accept their absence.
 */
@Composable
private fun BoiteContenu(
    sobre: Boolean,
    possible: EtatTitre.AAssocier?,
    artiste: String,
    titre: String,
    etat: EtatTitre,
    ouvrirLecture: Boolean,
    stationId: String,
    annulable: MutableState<Pair<Long, AssociationLocale>?>,
    app: RadiosApp,
    propager: MutableState<Long?>,
    apresAssociation: (Long) -> Unit,
    ecarte: MutableState<Long?>,
    aime: Boolean?,
    surAime: (() -> Unit)?,
    infosCarte: DemandeInfos,
    videoId: String?,
    affichee: String?,
    sousTitre: String,
) {
    // The content lambda runs in the BoxWithConstraints scope, so a new CarteTitreContenu is built
    // and invoked with the current maxWidth each time that content recomposes.
    BoxWithConstraints {
        CarteTitreContenu(
            sobre,
            possible,
            artiste,
            titre,
            etat,
            ouvrirLecture,
            stationId,
            annulable,
            app,
            propager,
            apresAssociation,
            ecarte,
            aime,
            surAime,
            infosCarte,
            videoId,
            affichee,
            sousTitre,
        )(this)
    }
}

/**
 * Contenu d'une `CarteTitre` : pochette, titre et sous-titre, action,
 * menu contextuel, suggestion de fichier possible, état du titre et
 * bandeaux d'annulation.
 */
internal class CarteTitreContenu(
	private val sobre: Boolean,
	private val possible: EtatTitre.AAssocier?,
	private val artiste: String,
	private val titre: String,
	private val etat: EtatTitre,
	private val ouvrirLecture: Boolean,
	private val stationId: String,
	private val annulable: MutableState<Pair<Long, AssociationLocale>?>,
	private val app: RadiosApp,
	private val propager: MutableState<Long?>,
	private val apresAssociation: (Long) -> Unit,
	private val ecarte: MutableState<Long?>,
	private val aime: Boolean?,
	private val surAime: (() -> Unit)?,
	private val infos: DemandeInfos,
	private val videoId: String?,
	private val affichee: String?,
	private val sousTitre: String,
) {
	/**
	 * Must be called from BoxWithConstraints content, as BoiteContenu does, because the layout
	 * depends on scope.maxWidth.
	 */
	@Composable
	operator fun invoke(scope: BoxWithConstraintsScope) {
		// Narrow mode applies only to the full card: with sobre true, serre stays false whatever
		// the width. For example, sobre false and a max width below LARGEUR_ACTION_EN_LIGNE give
		// serre true, which moves the action to the state row and allows two lines for the title
		// and subtitle.
		val serre = !sobre && scope.maxWidth < LARGEUR_ACTION_EN_LIGNE
		// The action is held as a lambda so it can go in either of two spots; exactly one of the
		// if (!serre) and if (serre) calls runs it, so it is composed once.
		val action: @Composable () -> Unit = {
			CarteTitreAction(
				possible = possible,
				artiste = artiste,
				titre = titre,
				etat = etat,
				ouvrirLecture = ouvrirLecture,
				stationId = stationId,
				annulable = annulable,
				app = app,
				propager = propager,
				apresAssociation = apresAssociation,
			)
		}
		// sobre drops all padding so the compact card sits flush with its container.
		Column(
			Modifier.padding(
				horizontal = if (sobre) 0.dp else 12.dp,
				vertical = if (sobre) 0.dp else 8.dp,
			),
			verticalArrangement = Arrangement.spacedBy(4.dp),
		) {
			// First row: cover, texts or state, action when wide, like button and menu. The
			// weight(1f) middle part takes the width the fixed-size items leave.
			Row(
				Modifier,
				verticalAlignment = Alignment.CenterVertically,
				horizontalArrangement = Arrangement.spacedBy(10.dp),
			) {
				//  Aperçu de la pochette (48 dp).
				if (!sobre) {
					// The 48 dp box is drawn even when affichee is null, so the texts keep the
					// same position with or without a cover.
					Box(
						Modifier
							.size(48.dp)
							.clip(RoundedCornerShape(6.dp)),
						contentAlignment = Alignment.TopStart,
					) {
						affichee?.let {
							AsyncImage(
								model = it,
								contentDescription = null,
								modifier = Modifier.size(48.dp),
								contentScale = ContentScale.Crop,
							)
						}
					}
				}
				//  Colonne titre + sous-titre.
				if (!sobre) {
					Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
						//  Année juste après le titre, quand elle est connue.
						val suffixe = Annee.suffixe(anneeTitre(artiste, titre))
						Text(
							text = titre + suffixe,
							maxLines = if (serre) 2 else 1,
							overflow = TextOverflow.Ellipsis,
							style = MaterialTheme.typography.bodyLarge,
						)
						Text(
							text = sousTitre,
							color = MaterialTheme.colorScheme.onSurfaceVariant,
							style = MaterialTheme.typography.bodySmall,
							maxLines = if (serre) 2 else 1,
							overflow = TextOverflow.Ellipsis,
						)
					}
				} else {
					// sobre : seulement l'état du titre.
					FlowRow(
						Modifier.weight(1f),
						horizontalArrangement = Arrangement.spacedBy(6.dp),
						verticalArrangement = Arrangement.spacedBy(4.dp),
					) {
						// When sobre, this is the only place the state label appears, because the
						// state row below draws it only for the full card.
						EtiquetteEtat(etat)
						if (etat is EtatTitre.SurTelephone && etat.tagsAVerifier) {
							PastilleTagsAVerifier()
						}
					}
				}
				// Serré : l'action passe sur la ligne d'état pour laisser de la
				// place au titre.
				if (!serre) action()
				// The like button needs both aime and surAime to be non-null; if either one is
				// null, no button is drawn.
				aime?.let { a ->
					surAime?.let { surClic ->
						IconButton(onClick = surClic) {
							Icon(
								if (a) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
								contentDescription = null,
							)
						}
					}
				}
				// Menu contextuel du titre ; une association faite depuis le menu
				// devient annulable.
				MenuTitre(artiste, titre, etat, infos, videoId, ouvrirLecture) { locale: AssociationLocale ->
					annulable.value = -1L to locale
					// A menu association is stored with -1 as its file id, which the undo strip
					// uses to choose the Dissocié text. propager is cleared here, not set.
					propager.value = null
				}
			}
			//  Message quand aucune association n'a pu être trouvée.
			if (!sobre) {
				// The message for an association that could not be found appears only on the full
				// card.
				AssociationIntrouvable(artiste, titre, etat)
			}
			//  Suggestion d'un fichier local plausible, à accepter ou refuser.
			if (possible != null) {
				// The remember keys list every captured value, so the callback is rebuilt only
				// when one of them changes. Accepting a candidate arms undo with the candidate's
				// file id and the association that choisirCandidat returns, then propagates the id
				// and notifies the caller, in that order.
				val onChoix =
					remember(app, artiste, titre, apresAssociation, propager, annulable) {
						{ c: CandidatsAssociation.Candidat ->
							annulable.value = c.fichier to choisirCandidat(app, artiste, titre, c)
							propager.value = c.fichier
							apresAssociation(c.fichier)
						}
					}
				// Refusing stops any playing preview, records the refusal for this title and file,
				// and then stores the file id in ecarte, which makes the restore strip appear.
				val onRefus =
					remember(app, artiste, titre, ecarte) {
						{ c: CandidatsAssociation.Candidat ->
							LecteurExtrait.arreter()
							app.etatTitres.refuser(artiste, titre, c.fichier)
							ecarte.value = c.fichier
						}
					}
				LigneFichierPossible(artiste, titre, possible, onChoix, onRefus)
			}
			//  Pas de détail d'état quand une suggestion est déjà affichée.
			val candidat = possible
			// A pending suggestion suppresses the state detail entirely, so neither the wide line
			// nor the inline detail text appears.
			val detailEtat = if (candidat != null) null else detailEtat(etat)
			// Affichage serré : un fichier aux balises à vérifier reçoit une
			// ligne entière pour son détail.
			val utiliserLigneLarge =
				serre && (detailEtat != null && (etat is EtatTitre.SurTelephone && etat.tagsAVerifier))
			// For example, a narrow full card for a phone file whose tags must be checked puts its
			// detail on a full-width line of up to three lines, and the inline detail branch below
			// is skipped.
			if (utiliserLigneLarge) {
				// The !! cannot fail, because utiliserLigneLarge is true only when detailEtat is
				// non-null.
				val detail = detailEtat!!
				Text(
					detail,
					Modifier
						.fillMaxWidth()
						.testTag("fichier-propose"),
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.bodySmall,
					maxLines = 3,
					overflow = TextOverflow.Ellipsis,
				)
			}
			// Second row: state label and badge on the full card, then the detail text or a
			// spacer, any extra buttons, and the action when narrow.
			Row(
				verticalAlignment = Alignment.CenterVertically,
				horizontalArrangement = Arrangement.spacedBy(8.dp),
			) {
				if (!sobre) EtiquetteEtat(etat)
				if (!sobre && etat is EtatTitre.SurTelephone && etat.tagsAVerifier) {
					// fichier associé dont les balises restent à vérifier.
					PastilleTagsAVerifier()
				}
				when {
					// The inline detail takes the remaining width; a title waiting for association
					// gets two lines, and every other state gets one.
					detailEtat != null && !utiliserLigneLarge -> {
						Text(
							detailEtat,
							Modifier.weight(1f),
							color = MaterialTheme.colorScheme.onSurfaceVariant,
							style = MaterialTheme.typography.bodySmall,
							maxLines = if (etat is EtatTitre.AAssocier) 2 else 1,
							overflow = TextOverflow.Ellipsis,
						)
					}
					// With no inline detail, a narrow card still gets a weighted spacer, which
					// pushes the action at the end of the row to the right.
					serre -> {
						Spacer(Modifier.weight(1f))
					}
				}
				// fin de l'attente à la demande.
				if (etat is EtatTitre.EnAttente) {
					TextButton(
						onClick = { app.etatTitres.finAttente(artiste, titre) },
					) {
						Text("")
					}
				}
				// lecture du fichier local dont les balises sont à valider.
				if (etat is EtatTitre.TagsAValider) {
					// The context is read during composition because LocalContext.current cannot
					// be read inside the onClick lambda.
					val ctx = LocalContext.current
					TextButton(
						onClick = {
							lireFichierLocal(ctx, etat.fichier, ouvrirLecture)
						},
					) {
						Text("")
					}
				}
				// This is the narrow-layout counterpart of the action call in the first row.
				if (serre) action()
			}
			//  Bouton pour rétablir un fichier écarté, affiché après le refus
			//  d'une suggestion.
			val banni = ecarte.value
			// ecarte is read once into banni, so the click restores the file id that was shown; it
			// then clears ecarte, which removes this strip.
			if (banni != null) {
				Row(
					horizontalArrangement = Arrangement.Start,
					verticalAlignment = Alignment.CenterVertically,
				) {
					Text(
						AssociationLisible.ecarte(titre),
						Modifier.weight(1f),
						style = MaterialTheme.typography.bodySmall,
					)
					TextButton(
						onClick = {
							app.etatTitres.retablirRefus(artiste, titre, listOf(banni))
							ecarte.value = null
						},
						Modifier.testTag("annuler-ecart"),
					) {
						Text("")
					}
				}
			}
			//  Annulation de la dernière association faite depuis cette carte.
			annulable.value?.let { preparee ->
				Row(
					horizontalArrangement = Arrangement.Start,
					verticalAlignment = Alignment.CenterVertically,
				) {
					// The strip shows Dissocié only when the title has no present file and the
					// pending undo came from the menu (id -1). For example, id 42, or any present
					// file, gives Associé.
					val trackPresent = etat.fichierPresent != null
					val showDissocie = !trackPresent && annulable.value?.first == -1L
					Text(
						text = if (showDissocie) "Dissocié." else "Associé.",
						modifier = Modifier.weight(1f),
						style = MaterialTheme.typography.bodySmall,
					)
					// The failure toast inside the annulerAssociation callback needs this context.
					// The strip and propager are cleared once annulerAssociation returns, whatever
					// value ok later takes.
					val ctx = LocalContext.current
					TextButton(onClick = {
						app.etatTitres.annulerAssociation(artiste, titre, preparee.second) { ok ->
							if (!ok) {
								Toast
									.makeText(
										ctx,
										"Association annulée ; l'ancien nom n'a pas pu être remis.",
										Toast.LENGTH_LONG,
									).show()
							}
						}
						annulable.value = null
						propager.value = null
					}) {
						Text("")
					}
				}
			}
		}
	}
}
