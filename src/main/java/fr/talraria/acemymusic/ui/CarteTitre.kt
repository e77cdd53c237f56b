/*
 * Shows one artist and title as a list card with a coloured state badge, a detail line and one
 * action, all driven by the title's EtatTitre. etatTitre reads that state from the repository and
 * works it out again off the main thread whenever the repository version changes. CarteTitre
 * builds the card from that state and sends taps through toucherTitre, or through surAction when
 * one is given, while its button goes through BoutonEtat. Both paths give an association to the
 * same callback, which stores undo data, opens the propagation dialog and runs ApresAssociationUi.
 * This per-card state is remembered under the artist and title, so it resets when either changes.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.AssociationLisible
import fr.talraria.acemymusic.coeur.ContexteTitre
import fr.talraria.acemymusic.coeur.EtatTitre
import fr.talraria.acemymusic.coeur.Gestes
import fr.talraria.acemymusic.coeur.NettoyageFichiers
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.ObtenirParPc
import fr.talraria.acemymusic.donnees.AssociationLocale
import fr.talraria.acemymusic.lecture.LecteurExtrait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Largeur de la zone d'action en ligne d'une carte. */
val LARGEUR_ACTION_EN_LIGNE = 400.dp

/**
 * L'état d'un titre, recalculé à chaque nouvelle version du dépôt sans bloquer le premier rendu ;
 * en attendant : l'état connu ou l'estimation rapide du dépôt.
 */
@Composable
fun etatTitre(artiste: String, titre: String): EtatTitre {
    val radios = getRadios(LocalContext.current)
    val depot = radios.etatTitres
    // Collecting the version as state makes every new repository version recompose this function
    // and change the keys below, which resets both the initial value and the computed state.
    val version = depot.version.collectAsStateWithLifecycle().value
    // Computed during composition so the very first frame already has a state: the known state if
    // the repository has one, otherwise its quick estimate.
    val initial = remember(version, artiste, titre) {
        depot.etatConnu(artiste, titre) ?: depot.etatRapide(artiste, titre)
    }
    // Starts at null for each version, artist and title, so until the effect below finishes the
    // function returns the initial value.
    var etat by remember(version, artiste, titre) { mutableStateOf<EtatTitre?>(null) }
    // Relaunched and the previous run cancelled whenever the version, artist or title changes;
    // only the quick estimate is moved to Dispatchers.Default, and only when no known state
    // exists.
    LaunchedEffect(version, artiste, titre) {
        etat = depot.etatConnu(artiste, titre)
            ?: withContext(Dispatchers.Default) { depot.etatRapide(artiste, titre) }
    }
    return etat ?: initial
}

/** Couleur et couleur d'écriture liées à un état : son sens se lit d'un coup d'œil. */
@Composable
private fun couleurEtat(e: EtatTitre): Pair<Color, Color> {
    val t = MaterialTheme.colorScheme
    // Used as an expression without an else branch, this when compiles only while it covers every
    // EtatTitre case, so a new state needs its own colour pair here.
    return when (e) {
        is EtatTitre.SurTelephone -> t.primaryContainer to t.onPrimaryContainer
        is EtatTitre.AAssocier -> t.tertiaryContainer to t.onTertiaryContainer
        is EtatTitre.TagsAValider -> t.secondaryContainer to t.onSecondaryContainer
        is EtatTitre.EnAttente -> t.surfaceVariant to t.onSurfaceVariant
        // AObtenir is matched by equality rather than by type, and it takes the error colours.
        EtatTitre.AObtenir -> t.errorContainer to t.onErrorContainer
    }
}

/** L'étiquette d'état d'un titre : couleur de fond liée à l'état, libellé court. */
@Composable
fun EtiquetteEtat(e: EtatTitre, modifier: Modifier = Modifier) {
    val (fond, contenu) = couleurEtat(e)
    // softWrap off and a single line keep the badge at one fixed height beside the title text.
    Surface(modifier = modifier, shape = RoundedCornerShape(6.dp), color = fond, contentColor = contenu) {
        Text(
            e.libelle,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** La pastille neutre signalant des tags à vérifier. */
@Composable
fun PastilleTagsAVerifier(modifier: Modifier = Modifier) {
    // The test tag lets UI tests find this badge.
    Surface(
        modifier = modifier.testTag("pastille-tags-a-verifier"),
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        Text(
            "Tags à vérifier",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Le détail qui distingue deux états voisins : dossier et format du fichier, source qui l'a trouvé,
 * correspondance proposée, durée de l'attente.
 */
@Composable
fun detailEtat(e: EtatTitre): String? {
    val radios = getRadios(LocalContext.current)
    return when (e) {
        is EtatTitre.SurTelephone -> {
            // A missing file record returns null from the whole function, so the card shows no
            // detail line.
            val f = radios.locaux.fiche(e.fichier) ?: return null
            val src = e.source
            // Blank parts and a missing source are dropped before joining; for example folder
            // "Music", format "mp3" and no source give "Music · MP3".
            listOfNotNull(
                f.dossier.takeIf { it.isNotBlank() },
                f.format.uppercase().takeIf { it.isNotBlank() },
                src?.let { "trouvé par ${it.libelle}" },
            ).joinToString(" · ")
        }
        is EtatTitre.TagsAValider -> {
            val f = radios.locaux.fiche(e.fichier) ?: return null
            "« ${NettoyageFichiers.libelle(f.nom)} »"
        }
        is EtatTitre.AAssocier -> {
            // Describes the user's file, then the suggestion's reason on a second line, then the
            // number of other candidates; autres = 2 appends " · +2", and autres = 0 appends
            // nothing.
            val f = radios.locaux.fiche(e.suggestion.fichier) ?: return null
            AssociationLisible.votreFichier(
                f.titre,
                f.artiste,
                f.nom,
                f.dureeMs,
                f.dossier,
            ) + "\n${e.suggestion.raison}" + (if (e.autres > 0) " · +${e.autres}" else "")
        }
        is EtatTitre.EnAttente -> {
            // A blank app name falls back to "NewPipe" in the text.
            val seq = e.appli.ifBlank { "NewPipe" }
            // The current time in whole seconds, passed with depuisS to heuresRestantes.
            val maintenant = System.currentTimeMillis() / 1000
            val heures = EtatTitre.heuresRestantes(e.depuisS, maintenant)
            "$seq ouvert · attend $heures h"
        }
        EtatTitre.AObtenir -> null
    }
}

/**
 * Le bouton d'action selon l'état ; rien si l'état n'a pas d'action.
 * [associe] reçoit l'id du fichier fraîchement associé.
 */
@Composable
fun BoutonEtat(
    artiste: String,
    titre: String,
    e: EtatTitre,
    /** Faux : un titre présent sur le téléphone se lit sans ouvrir le lecteur. */
    ouvrirLecture: Boolean = true,
    stationId: String? = null,
    associe: (Long) -> Unit = {},
) {
    val context = LocalContext.current
    val radios = getRadios(context)
    // Collected as state so the label and the action switch as soon as the PC becomes available or
    // unavailable.
    val vue by radios.obtenirPc.vue.collectAsStateWithLifecycle()
    // While this is true the song sheet is shown, and the sheet's dismiss callback sets it back to
    // false.
    var feuille by remember { mutableStateOf(false) }
    // The elvis return covers the whole when: if the chosen label is null, nothing is composed and
    // the sheet is not shown.
    val libelle = when {
        e is EtatTitre.SurTelephone && !ouvrirLecture -> "▶ Chez moi"
        e == EtatTitre.AObtenir -> if (vue.visible) "↓ Obtenir par le PC" else "Écouter ailleurs ↗"
        else -> e.action
    } ?: return
    // The sheet is composed outside the button layouts, so it stays open whichever layout follows.
    if (feuille) FeuilleMorceau(artiste, titre, null, { feuille = false })
    val appliquer: () -> Unit = {
        when (e) {
            is EtatTitre.SurTelephone -> {
                lireFichierLocal(context, e.fichier, ouvrirLecture)
            }

            // Sans PC disponible, la feuille du morceau propose où l'écouter.
            EtatTitre.AObtenir -> {
                if (vue.visible) {
                    // Launched in radios.portee, a scope that belongs to the app object and not to
                    // this composable.
                    radios.portee.launch {
                        // Sends a one-title list labelled "À obtenir".
                        radios.obtenirPc.obtenirListe(listOf(ObtenirParPc.Titre(artiste, titre)), "À obtenir")
                    }
                } else {
                    feuille = true
                }
            }
            is EtatTitre.AAssocier -> {
                // Records the association first and then passes the file id to the caller, which
                // reads the association back for undo.
                radios.etatTitres.associer(artiste, titre, e.suggestion)
                associe(e.suggestion.fichier)
            }

            is EtatTitre.TagsAValider -> {
                Navigation.ouvrir(Destination.corriger(e.fichier))
            }

            // En attente : rien à faire.
            is EtatTitre.EnAttente -> Unit
        }
    }
    // One layout per state, each tagged "action-titre": AObtenir gets an outlined button plus the
    // Lidarr button, AAssocier gets the listen buttons plus the associate button, SurTelephone
    // gets a filled button, and the rest get an outlined button.
    if (e == EtatTitre.AObtenir) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(appliquer, modifier = Modifier.testTag("action-titre"), contentPadding = ButtonDefaults.TextButtonContentPadding) {
                Text(libelle, maxLines = 1)
            }
            BoutonLidarr(artiste, titre)
        }
    } else if (e is EtatTitre.AAssocier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BoutonsEcoute(e.suggestion.fichier)
            // The label and appliquer are passed in, so associating from here takes the same path
            // as the other buttons.
            BoutonAssocierApresEcoute(e.suggestion.fichier, e.suggestion.source, libelle, true, Modifier.testTag("action-titre"), appliquer)
        }
    } else if (e is EtatTitre.SurTelephone) {
        Button(
            appliquer,
            modifier = Modifier.testTag("action-titre"),
            contentPadding = ButtonDefaults.TextButtonContentPadding,
        ) { Text(libelle, maxLines = 1) }
    } else {
        OutlinedButton(appliquer, modifier = Modifier.testTag("action-titre"), contentPadding = ButtonDefaults.TextButtonContentPadding) {
            Text(libelle, maxLines = 1)
        }
    }
}

/** Le geste d'un toucher sur la carte, choisi par [Gestes.toucherTitre] selon l'état. */
fun toucherTitre(
    c: Context, artiste: String, titre: String, e: EtatTitre, ecoute: Boolean,
    ouvrirLecture: Boolean = true,
    stationId: String? = null,
    associe: (Long) -> Unit = {},
) {
    val radios = getRadios(c)
    // Gestes.toucherTitre chooses the gesture from the state and the listen flag, and any gesture
    // not handled here does nothing.
    when (Gestes.toucherTitre(e, ecoute, false)) {
        // Plays the present file, and does nothing when the state has none.
        Gestes.Toucher.ECOUTER -> e.fichierPresent?.let { lireFichierLocal(c, it, ouvrirLecture) }
        // Toggles extract playback of the suggested file, but only if the local library can still
        // find it.
        Gestes.Toucher.ECOUTER_PROPOSE -> (e as? EtatTitre.AAssocier)?.let { a ->
            radios.locaux.retrouver(a.suggestion.fichier)?.let { LecteurExtrait.basculerFichier(c, it.id, it.uri, it.dureeMs) }
        }
        // The same steps as the AAssocier button, so both paths give the caller the same callback.
        Gestes.Toucher.ASSOCIER -> (e as? EtatTitre.AAssocier)?.let { a ->
            radios.etatTitres.associer(artiste, titre, a.suggestion)
            associe(a.suggestion.fichier)
        }
        Gestes.Toucher.OBTENIR -> {
            // Reads the view's current value directly, because this function is not composable.
            // With no PC it opens listening elsewhere straight away instead of the sheet.
            if (radios.obtenirPc.vue.value.visible) {
                radios.portee.launch { radios.obtenirPc.obtenirListe(listOf(ObtenirParPc.Titre(artiste, titre)), "À obtenir") }
            } else {
                ecouterAilleursDirect(c, artiste, titre)
            }
        }
        Gestes.Toucher.CORRIGER -> e.fichierPresent?.let { Navigation.ouvrir(Destination.corriger(it)) }
        else -> Unit
    }
}

/**
 * Un titre dans une liste. Toucher la carte joue le geste choisi par [toucherTitre], ou [surAction]
 * s'il est fourni ; en mode sélection, la carte se coche. Le bouton reste l'action secondaire explicite.
 */
@Composable
fun CarteTitre(
    artiste: String,
    titre: String,
    modifier: Modifier = Modifier,
    pochette: String? = null,
    artisteAffiche: String = artiste,
    album: String? = null,
    favori: Boolean? = null,
    surClic: (() -> Unit)? = null,
    sousTitre: String? = null,
    /** Transmis à [toucherTitre] et [BoutonEtat] : ouvrir le lecteur en lisant un fichier local. */
    ecoute: Boolean = true,
    compact: Boolean = false,
    /** Remplace le geste du toucher de la carte. */
    surAction: (() -> Unit)? = null,
    infos: DemandeInfos = DemandeInfos(artiste, titre, album, pochette),
    contexte: ContexteTitre = ContexteTitre.RADIO,
    /** Mode sélection : la carte se coche selon sa clé. */
    selection: Selection<String>? = null,
) {
    val context = LocalContext.current
    val radios = getRadios(context)
    // The raw state is adjusted for the list it appears in through dans(contexte).
    val etat = etatTitre(artiste, titre).dans(contexte)
    // Le fichier associé et l'association faite, pour pouvoir l'annuler (DepotEtatTitres remet celle d'avant).
    val avantAnnule = remember(artiste, titre) { mutableStateOf<Pair<Long, AssociationLocale?>?>(null) }
    // Holds the id of the file just associated; while it is non-null the propagation dialog is
    // shown, and dismissing the dialog clears it.
    val propagerAprèsAssociation = remember(artiste, titre) { mutableStateOf<Long?>(null) }
    // Le fichier proposé qu'on vient d'écarter.
    val propositionRetiree = remember(artiste, titre) { mutableStateOf<Long?>(null) }
    // Updated only by the visibiliteEcran modifier, so in compact mode it stays false; both cover
    // lookups take it as an argument.
    val visibleEcran = remember { mutableStateOf(false) }
    // Recompose la carte quand une pochette HD ou de fichier arrive.
    radios.pochettesHd.version.collectAsStateWithLifecycle().value
    radios.pochettesFichiers.version.collectAsStateWithLifecycle().value
    // A local file record is looked up only when the title is on the phone.
    val local = (etat as? EtatTitre.SurTelephone)?.let { radios.locaux.fiche(it.fichier) }
    val pochetteLocale = local?.let { radios.pochettesFichiers.pour(it, visibleEcran.value) }
    // Compact cards show the given cover unchanged; otherwise pochetteCarte chooses among the
    // given cover, the file cover and the HD cover.
    val pochetteAffichee = if (compact) pochette else pochetteCarte(artiste, titre, album, pochette, pochetteLocale, visibleEcran.value)
    // The info request takes the displayed cover only if it still carries the caller's cover; for
    // example pochette "a" displayed as "b" gives infos with "b", while a caller-built infos with
    // another cover is kept.
    val infosAffichees = if (infos.pochette == pochette && pochetteAffichee != pochette) infos.copy(pochette = pochetteAffichee) else infos
    val apresAssociation: (Long) -> Unit = { idFichier ->
        ApresAssociationUi.apres(radios, ApresAssociationUi.Associe(idFichier, artiste, titre))
    }
    // La proposition écartée s'efface seule au bout de dix secondes (l'annulation, avec son bandeau).
    LaunchedEffect(propositionRetiree.value) { if (propositionRetiree.value != null) { delay(10_000); propositionRetiree.value = null } }
    // The dismiss button below is never offered on compact cards.
    val suggestion = (etat as? EtatTitre.AAssocier)?.takeIf { !compact }
    // One card body, reused by all three outer layouts below.
    val carte: @Composable () -> Unit = {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!compact) {
                    VignetteTitre(pochetteAffichee, favori, surClic, infosAffichees)
                    Spacer(Modifier.width(12.dp))
                }
                Column(Modifier.weight(1f)) {
                    Text(titre, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                    Text(artisteAffiche, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                    sousTitre?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                    // Up to three lines, because the AAssocier detail contains a line break.
                    detailEtat(etat)?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 3) }
                }
                EtiquetteEtat(etat)
            }
            // The action row is capped at LARGEUR_ACTION_EN_LIGNE.
            Row(modifier = Modifier.widthIn(max = LARGEUR_ACTION_EN_LIGNE), verticalAlignment = Alignment.CenterVertically) {
                // On association this keeps the file id and the association read straight
                // afterwards, opens the propagation dialog and runs the post-association handling.
                BoutonEtat(artiste, titre, etat, ecoute, album) { idFichier ->
                    avantAnnule.value = idFichier to radios.locaux.associationDe(artiste, titre)
                    propagerAprèsAssociation.value = idFichier
                    apresAssociation(idFichier)
                }
                // Shown only while a suggestion exists and it is not the one just dismissed;
                // clicking stores its file id, which hides this button until the ten-second reset.
                if (suggestion != null && propositionRetiree.value != suggestion.suggestion.fichier) {
                    TextButton(onClick = { propositionRetiree.value = suggestion.suggestion.fichier }) { Text("Écarter", maxLines = 1) }
                }
            }
            // Restores the association captured just after associating; the banner then hides.
            val annulation = remember(avantAnnule.value) {
                // Null when nothing is stored, which hides the banner; otherwise the "Associé."
                // label with its undo action.
                avantAnnule.value?.let { (_, precedente) ->
                    "Associé." to { radios.etatTitres.annulerAssociation(artiste, titre, precedente) {} }
                }
            }
            // Closing the banner clears the stored pair, and annulation is then computed again as
            // null.
            BandeauAnnulable(annulation, Modifier.padding(top = 4.dp)) { avantAnnule.value = null }
        }
    }
    // True only for an AAssocier state whose suggested file fichierEcoute reports as true; the ==
    // true also turns a null into false.
    val candidatEcoute = (etat as? EtatTitre.AAssocier)?.let { fichierEcoute(it.suggestion.fichier) } == true
    // A given surAction replaces the whole tap gesture, including associating and playback.
    val toucherPrincipal = surAction ?: {
        // The same association callback as the button, so undo and propagation work the same way
        // for taps.
        toucherTitre(context, artiste, titre, etat, candidatEcoute, ecoute, album) { idFichier ->
            avantAnnule.value = idFichier to radios.locaux.associationDe(artiste, titre)
            propagerAprèsAssociation.value = idFichier
            apresAssociation(idFichier)
        }
    }
    val modifierCarte = modifier
        .fillMaxWidth()
    // The compact layout is a plain Box with no tap handling and no visibility tracking; the other
    // two are Cards that track visibility and handle taps.
    when {
        compact -> {
            Box(
                modifier = modifierCarte,
                contentAlignment = Alignment.TopStart,
            ) {
                carte()
            }
        }
        selection != null -> {
            // Membership in the selection uses Normalisation.cleAime, remembered for each artist
            // and title.
            val cle = remember(artiste, titre) {
                Normalisation.cleAime(artiste, titre)
            }
            // Whether the key is selected sets both the card colours and the test tag.
            val coche = cle in selection.ids
            Card(
                modifier = modifierCarte
                    .visibiliteEcran { visibleEcran.value = it }
                    .selectionnable(selection, cle, toucherPrincipal)
                    .testTag(if (coche) "carte-cochee" else "carte-titre"),
                colors = couleurCochee(coche),
            ) { carte() }
        }
        else -> {
            Card(
                modifier = modifierCarte
                    .visibiliteEcran { visibleEcran.value = it }
                    .selectionnable(null, Unit, toucherPrincipal)
                    .testTag("carte-titre"),
                colors = CardDefaults.cardColors(),
            ) { carte() }
        }
    }
    // Propose de propager l'association qui vient d'être faite.
    propagerAprèsAssociation.value?.let { idFichier ->
        DialoguePropager(artiste, titre, idFichier) { propagerAprèsAssociation.value = null }
    }
}

/**
 * La vignette d'un titre : sa pochette, marquée d'un cœur s'il est aimé. Le clic fait [surClic],
 * l'appui long ouvre les Informations de [infos].
 */
@Composable
private fun VignetteTitre(pochette: String?, favori: Boolean?, surClic: (() -> Unit)?, infos: DemandeInfos) {
    // A fixed 48 dp clipped box; the info request is passed as a lambda, so it is built only when
    // there is a long press.
    Box(
        Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(6.dp))
            .informationsAuLongAppui({ infos }, surClic),
    ) {
        // With no cover, the box stays empty apart from the heart.
        pochette?.let {
            AsyncImage(
                model = it,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                contentScale = ContentScale.Crop,
            )
        }
        // A null favori is treated like false: no heart.
        if (favori == true) {
            Text("♥", Modifier.align(Alignment.TopEnd), color = MaterialTheme.colorScheme.primary)
        }
    }
}
