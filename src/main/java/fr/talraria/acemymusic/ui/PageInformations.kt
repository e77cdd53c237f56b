package fr.talraria.acemymusic.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.MenuObjet
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** La demande d'informations courante, fournie aux enfants (p. ex. par [MenuInformations]). */
internal val LocalInformations = compositionLocalOf<DemandeInfos?> { null }

/** L'appui long ouvre les Informations de la demande [d] ; si [clic] est donné, il reste l'action
 *  du clic simple. */
fun Modifier.informationsAuLongAppui(d: () -> DemandeInfos, clic: (() -> Unit)? = null): Modifier =
    if (clic != null) combinedClickable(onClickLabel = null, onLongClickLabel = "Informations",
        onLongClick = { Informations.ouvrir(d()) }, onClick = clic)
    else pointerInput(d) { detectTapGestures(onLongPress = { Informations.ouvrir(d()) }) }
        .semantics { onLongClick("Informations") { Informations.ouvrir(d()); true } }

/** Bouton qui ouvre les Informations de la demande [d]. */
@Composable
fun BoutonInformations(d: () -> DemandeInfos, modifier: Modifier = Modifier) {
    IconButton(onClick = { Informations.ouvrir(d()) }, modifier = modifier.size(32.dp)
        .testTag("bouton-informations")) {
        Icon(Icons.Default.Info, contentDescription = "Informations")
    }
}

/** Le menu d'objet de [d], avec la demande fournie aux enfants par [LocalInformations]. */
@Composable
private fun MenuInformations(d: DemandeInfos) {
    CompositionLocalProvider(LocalInformations provides d) {
        MenuObjetDe(d, setOf(MenuObjet.Entree.INFORMATIONS))
    }
}

@Composable
fun MenuObjetDe(d: DemandeInfos, entrees: Set<MenuObjet.Entree> = emptySet(), masque: Boolean = true) {
    val contexte = LocalContext.current
    val radios = contexte.radios
    // A blank title skips the title state, leaving only the file menu possible.
    val etat = if (d.titre.isNotBlank()) etatTitre(d.artiste, d.titre) else null
    // Un fichier déjà présent dans l'état du titre passe par le menu du titre.
    val fichier = d.fichier.let { f ->
        if (etat?.fichierPresent != null && etat.fichierPresent == f) null else f
    }
    // Null when there is no file, when the file is already the title's, or when the local library
    // has no record for it.
    val fiche = fichier?.let { radios.locaux.fiche(it)?.biblio() }
    // A file record takes precedence over the title menu. With neither, nothing is shown.
    if (fiche != null) {
        // Both flags are remembered inside this branch, so they reset whenever the record
        // disappears.
        var éd by remember { mutableStateOf(false) }
        // L'entrée « Pochette… » du menu ouvre la feuille de pochette.
        var pochette by remember { mutableStateOf(false) }
        MenuFichier(fiche, éd, { éd = it }, entrees,
            choisirPochette = { pochette = true })
        if (pochette) {
            FeuillePochette(fiche.identite.first, fiche.identite.second, null,
                fermer = { pochette = false })
        }
    } else if (etat != null) {
        MenuTitre(d.artiste, d.titre, etat, d, exclus = entrees)
    }
}

/** Affiche la page d'informations par-dessus l'écran courant dès qu'une demande est posée dans
 *  [Informations.demande] ; la fermer remet la demande à `null`. */
@Composable
fun HoteInformations(modele: RadiosViewModel) {
    // While no request is posted, nothing is composed. Once the request returns to null, the
    // dialog leaves composition and closes.
    val infos = Informations.demande.collectAsStateWithLifecycle().value ?: return
    PageInformations(infos, modele) { Informations.demande.value = null }
}

private val DATE_HEURE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")

/**
 * Takes seconds since the epoch, not milliseconds, and shows them in the device time zone on a
 * 24-hour clock.
 */
fun dateHeure(s: Long): String =
    Instant.ofEpochSecond(s).atZone(ZoneId.systemDefault()).format(DATE_HEURE)

fun octets(n: Long): String = when {
    // One decimal with the French comma: 1 572 864 bytes gives "1,5 Mo". The threshold 1024 * 1024
    // is computed as an Int and stays well within range.
    n >= 1024 * 1024 -> "%.1f Mo".format(Locale.FRANCE, n / (1024.0 * 1024.0))
    // Whole kilobytes, truncated by integer division: 1536 bytes gives "1 Ko", while 1023 bytes
    // stays "1023 o". Zero and negative sizes fall through to bytes.
    n >= 1024 -> "${n / 1024} Ko"
    else -> "$n o"
}

/** La page d'Informations de [d], en plein écran dans une boîte de dialogue ; [fermer] la referme. */
@Composable
fun PageInformations(d: DemandeInfos, modele: RadiosViewModel, fermer: () -> Unit) {
    // Plein écran : la largeur par défaut de la plateforme est désactivée.
    Dialog(onDismissRequest = fermer, properties = DialogProperties(
        usePlatformDefaultWidth = false)) {
        Scaffold(modifier = Modifier.fillMaxSize().testTag("page-informations"),
            topBar = { PageInformationsTopBar(d, fermer) }) { pad ->
            PageInformationsPaddingContent(pad, d, modele)
        }
    }
}

/** La barre du haut : le titre demandé, le bouton de fermeture et le menu de l'objet. */
@Composable
private fun PageInformationsTopBar(d: DemandeInfos, fermer: () -> Unit) {
    TopAppBar(
        title = {
            Text(
                listOf(d.artiste, d.titre).filter { it.isNotBlank() }.joinToString(" – ").ifBlank { "Informations" },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        navigationIcon = {
            IconButton(onClick = fermer, modifier = Modifier.testTag("fermer-informations")) {
                Icon(Icons.Filled.Close, contentDescription = "Fermer")
            }
        },
        actions = { MenuInformations(d) },
    )
}

/** Le contenu d'un onglet, en deux colonnes. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Rubrique(o: OngletInfos, d: DemandeInfos, modele: RadiosViewModel) {
    // Caps each row at two items, even when narrower ones would fit more.
    FlowRow(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = 2) {
        when (o) {
            OngletInfos.TITRE -> RubriqueTitre(d)
            OngletInfos.ALBUMS -> RubriqueAlbums(d)
            OngletInfos.POCHETTE -> RubriquePochette(d)
            OngletInfos.FICHIER -> RubriqueFichier(d)
        }
    }
}

/** Une ligne d'information : un libellé et une valeur empilés. */
@Composable
fun Info(libelle: String, valeur: String?, pleineLargeur: Boolean = false) {
    // A missing or blank value shows "inconnu", and the length of that text then decides the width
    // like any other value.
    val v = if (valeur.isNullOrBlank()) "inconnu" else valeur
    // Par défaut, deux colonnes côte à côte ; une valeur longue (URL, URI…) passe sur toute la largeur.
    val large = if (pleineLargeur || v.length > 28) 1f else 0.49f
    // Two items at 0.49 of the width take 98% of the row, so a pair always fits side by side. A
    // full-width item takes a row alone.
    Column(Modifier.fillMaxWidth(large).padding(end = 8.dp)
        .semantics(mergeDescendants = true) { contentDescription = "$libelle : $v" }) {
        Text(libelle, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(v, style = MaterialTheme.typography.bodyMedium)
    }
}
