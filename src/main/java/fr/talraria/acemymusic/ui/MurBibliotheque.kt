package fr.talraria.acemymusic.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.Gestes
import fr.talraria.acemymusic.coeur.MurBibliotheque
import fr.talraria.acemymusic.coeur.PochetteManuelle
import fr.talraria.acemymusic.coeur.RepriseLocale
import fr.talraria.acemymusic.donnees.SourceVignette
import fr.talraria.acemymusic.donnees.Vignette
import fr.talraria.acemymusic.donnees.VignettesBibliotheque
import kotlinx.coroutines.delay

/*
 * Le mur de la bibliothèque locale : la même donnée que la vue liste,
 * en mosaïque de grandes cases à pochette.
 *
 * Les recherches de pochette ne portent que sur artiste + titre, et seulement
 * pour les cases visibles à l'écran (cf. [visibiliteEcran]).
 */

/**
 * Bascule liste ↔ mur.
 */
@Composable
fun BasculeMur(mur: Boolean, changer: (Boolean) -> Unit) {
    SingleChoiceSegmentedButtonRow(
        Modifier.testTag("bascule-mur"),
    ) {
        // itemShape(0, 2) and itemShape(1, 2) give the first and last of two segments, with the
        // outer corners rounded.
        SegmentedButton(
            selected = !mur,
            onClick = { changer(false) },
            shape = SegmentedButtonDefaults.itemShape(0, 2),
            modifier = Modifier.testTag("vue-liste"),
            label = {
                Text(
                    "Vue liste",
                    maxLines = 1,
                    softWrap = false,
                )
            },
        )
        SegmentedButton(
            selected = mur,
            onClick = { changer(true) },
            shape = SegmentedButtonDefaults.itemShape(1, 2),
            modifier = Modifier.testTag("vue-mur"),
            label = {
                Text(
                    "Vue mosaïque",
                    maxLines = 1,
                    softWrap = false,
                )
            },
        )
    }
}

/**
 * La question que se pose le mur : y a-t-il une pochette à poser ici ?
 *
 * Oui si le fichier en porte une, ou si le stock en a une pour son artiste
 * et son titre.
 */
@Composable
private fun aPochetteRapide(): (FicheBiblio) -> Boolean {
    val context = LocalContext.current
    val radios = getRadios(context)
    // The same lambda is kept while radios stays the same, so callers get a stable instance.
    return remember(radios) {
        { fiche ->
            fiche.pochette || radios.pochettes
                .pourCarte(fiche.identite.first, fiche.identite.second, null, null) != null
        }
    }
}

/**
 * Une série de grandes cases de fichier.
 */
fun LazyGridScope.murFichiers(
    fichiers: List<FicheBiblio>,
    chercherPochette: Boolean,
    selection: SelectionFichiers? = null,
    ecouter: ((FicheBiblio) -> Unit)? = null,
) {
    items(
        count = fichiers.size,
        key = { fichiers[it].id },
        contentType = { "case-fichier" },
    ) { index ->
        CaseFichier(fichiers[index], chercherPochette, selection, ecouter)
    }
}

/**
 * Une série de grandes cases « album » ou « artiste ».
 *
 * [origine] donne, pour le nom d'un groupe, l'origine passée à la lecture
 * de « Tout mélanger ».
 */
fun LazyGridScope.murGroupes(
    groupes: List<Pair<String, List<FicheBiblio>>>,
    artistes: Boolean,
    origine: (String) -> String,
    ouvrir: (String) -> Unit,
) {
    items(
        count = groupes.size,
        key = { groupes[it].first },
        contentType = { "case-groupe" },
    ) { index ->
        CaseGroupe(
            nom = groupes[index].first,
            fichiers = groupes[index].second,
            artistes = artistes,
            origine = origine(groupes[index].first),
            ouvrir = { ouvrir(groupes[index].first) },
        )
    }
}

/**
 * Une grande case de fichier : la pochette, puis le titre et l'artiste en
 * dessous.
 */
@Composable
private fun CaseFichier(
    f: FicheBiblio,
    chercherPochette: Boolean,
    fichiers: SelectionFichiers?,
    ecouter: ((FicheBiblio) -> Unit)? = null,
) {
    val context = LocalContext.current
    val (artiste, titre) = f.identite
    var menuOuvert by remember { mutableStateOf(false) }
    var pochetteOuverte by remember { mutableStateOf(false) }
    // Without a selection, no case is ever checked.
    val cochee = fichiers != null && f.id in fichiers.ids
    val origine =
        if (LocalBibliotheque.current) RepriseLocale.Origine.fichier(titre) else null
    val action: () -> Unit =
        {
            when {
                chercherPochette -> pochetteOuverte = true
                ecouter != null -> ecouter(f)

                else -> lireFichierLocal(context, f.id, origine = origine)
            }
        }
    val modfCase =
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .selectionnable(fichiers, f.id, action)
            .testTag(if (cochee) "case-cochee" else "case-biblio")
    Column(
        modfCase,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Card(
            Modifier.fillMaxWidth().aspectRatio(1f),
            colors = couleurCochee(cochee),
        ) {
            Box(Modifier.fillMaxSize()) {
                // Sur une case cochée, la vignette passe dans un cadre
                // arrondi, et la pastille laisse place à la marque ✓.
                val cadre = if (cochee) Modifier.padding(6.dp).clip(RoundedCornerShape(6.dp)) else Modifier
                VignetteFichier(f, Modifier.fillMaxSize().then(cadre))
                if (cochee) {
                    MarqueCochee()
                } else {
                    // When pastille returns null, no label is drawn on the case.
                    Gestes.pastille(Gestes.toucherFichier(false, false, chercherPochette))?.let { texte ->
                        // Un cartouche opaque sous le libellé.
                        Text(
                            texte,
                            Modifier
                                .align(Alignment.BottomStart)
                                .padding(6.dp)
                                .testTag("pastille-case")
                                .background(
                                    MaterialTheme.colorScheme.secondaryContainer,
                                    RoundedCornerShape(50),
                                )
                                .padding(horizontal = 6.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                    }
                }
            }
        }
        Row {
            Column(Modifier.weight(1f)) {
                Text(
                    titre,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    artiste,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            MenuFichier(
                f = f,
                ouvert = menuOuvert,
                changer = { menuOuvert = it },
                choisirPochette = { pochetteOuverte = true },
            )
        }
    }
    if (pochetteOuverte) {
        FeuillePochette(artiste, titre, null, false, true, fermer = { pochetteOuverte = false })
    }
}

/**
 * Le ✓ d'une case cochée, dans le coin haut-droite de la case.
 */
@Composable
fun BoxScope.MarqueCochee() {
    Text(
        "✓",
        Modifier
            .align(Alignment.TopEnd)
            .padding(8.dp)
            .background(
                MaterialTheme.colorScheme.primary,
                RoundedCornerShape(50),
            )
            .padding(horizontal = 6.dp),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onPrimary,
    )
}

/**
 * Une grande case de groupe : une pochette (ou une mosaïque pour un
 * artiste), le nom, un compte.
 *
 * Le toucher ouvre le groupe ; le ⋮ propose de tout mélanger ou d'ouvrir
 * le groupe.
 */
@Composable
private fun CaseGroupe(
    nom: String,
    fichiers: List<FicheBiblio>,
    artistes: Boolean,
    origine: String,
    ouvrir: () -> Unit,
) {
    val pochetteRapide = aPochetteRapide()
    var menuOuvert by remember { mutableStateOf(false) }
    val illustration =
        remember(fichiers) {
            if (artistes) {
                MurBibliotheque.mosaique(fichiers, { it.album }, pochetteRapide)
            } else {
                listOfNotNull(MurBibliotheque.representant(fichiers, pochetteRapide))
            }
        }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = ouvrir)
            .testTag("groupe-biblio"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Card(Modifier.fillMaxWidth().aspectRatio(1f)) {
            // With four or more entries, chunked(2) lays them out two per row, giving a 2×2 grid
            // for four. With fewer, only the first entry is drawn, full size.
            if (illustration.size >= 4) {
                Column(Modifier.fillMaxSize()) {
                    illustration.chunked(2).forEach { ligne ->
                        Row(Modifier.weight(1f)) {
                            ligne.forEach { fiche ->
                                VignetteFichier(
                                    fiche,
                                    Modifier.weight(1f).fillMaxSize(),
                                    mosaique = true,
                                )
                            }
                        }
                    }
                }
            } else {
                illustration.firstOrNull()?.let { fiche ->
                    VignetteFichier(
                        fiche,
                        Modifier.fillMaxSize(),
                        // Sans pochette, la carte typographique raconte le groupe lui-même.
                        intitule = nom to "",
                    )
                }
            }
        }
        Row {
            Column(Modifier.weight(1f)) {
                Text(
                    nom,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    MurBibliotheque.nombreTitres(fichiers.size),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            // Boîte autour du bouton : le menu s'y ancre.
            Box {
                IconButton(
                    onClick = { menuOuvert = true },
                    Modifier.size(36.dp),
                ) {
                    Icon(
                        Icons.Filled.MoreVert,
                        contentDescription = "Plus pour $nom",
                        modifier = Modifier.size(20.dp),
                    )
                }
                DropdownMenu(
                    expanded = menuOuvert,
                    onDismissRequest = { menuOuvert = false },
                ) {
                    DropdownMenuItem(
                        text = { Text("Tout mélanger") },
                        onClick = {
                            menuOuvert = false
                            lireFichiersLocaux(
                                fichiers.shuffled().map { it.id },
                                origine = origine,
                                melange = true,
                            )
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("Défiler l'album") },
                        onClick = {
                            menuOuvert = false
                            ouvrir()
                        },
                    )
                }
            }
        }
    }
}

/**
 * La pochette d'un fichier local.
 *
 * [intitule], s'il est donné, remplace l'artiste et le titre sur la carte
 * typographique et dans la couleur de repli.
 *
 * [mosaique] : une case sans image reste un aplat de couleur.
 *
 * Sans image, une recherche de pochette est demandée une fois par titre, et
 * seulement quand la case est visible.
 */
@Composable
fun VignetteFichier(
    f: FicheBiblio,
    modifier: Modifier = Modifier,
    mosaique: Boolean = false,
    intitule: Pair<String, String>? = null,
) {
    val context = LocalContext.current
    val radios = getRadios(context)
    val vignettes = remember { VignettesBibliotheque.de(context) }
    val (artiste, titre) = f.identite
    // Until the flow first emits, version is -1, and it is used as a key below. Every new value
    // rebuilds the vignette state and restarts both effects.
    val version by
        remember(artiste, titre) { radios.pochettes.suivre(artiste, titre) }
            .collectAsStateWithLifecycle(initialValue = -1L)
    val indexe =
        remember(f.id, f.modifie) { radios.locaux.fiche(f.id) }
    val vignette =
        remember(f.id, f.modifie, version) {
            // Starts from the in-memory result, so an already cached image shows on the first
            // frame without waiting for the effect.
            mutableStateOf(indexe?.let { vignettes.enMemoire(it, artiste, titre) })
        }
    var visible by remember { mutableStateOf(false) }
    // Sans fiche indexée, la case reste sans vignette.
    LaunchedEffect(f.id, f.modifie, version) {
        // When the in-memory lookup already gave a result, the slower lookup is skipped. A new
        // version re-creates the state, so a new cover is read again.
        if (vignette.value != null) return@LaunchedEffect
        vignette.value =
            indexe?.let { vignettes.vignette(it, artiste, titre) }
                ?: Vignette(null, SourceVignette.AUCUNE)
    }
    val cleTitre = remember(artiste, titre) { PochetteManuelle.cle(artiste, titre) }
    // Keyed on visibility, so a case that leaves the screen cancels this effect during the 600 ms
    // delay and sends no request. Only cases that stay visible that long ask for a cover, and
    // scrolling fast through the wall sends nothing.
    LaunchedEffect(cleTitre, visible, vignette.value?.source) {
        // Rien à chercher hors écran, si une image est déjà là, si la
        // recherche est déjà demandée ou si le stock n'en veut pas ; sinon
        // la demande part après un court délai.
        if (!visible) return@LaunchedEffect
        // A null vignette (still loading) also differs from AUCUNE. No search starts until the
        // lookup below has finished and found nothing.
        if (vignette.value?.source != SourceVignette.AUCUNE ||
            radios.recherchesCartes.dejaDemande(cleTitre)
        ) return@LaunchedEffect
        if (!radios.pochettes.aChercherPourCarte(artiste, titre, null)) return@LaunchedEffect
        delay(600L)
        radios.recherchesCartes.demander(cleTitre, artiste, titre)
    }
    // L'intitulé donné par l'appelant, sinon artiste et titre.
    val (nomAffiche, sousTitre) = intitule ?: (artiste to titre)
    // The colour key depends only on the displayed name, so every case shown under the same name
    // gets the same colour.
    val cleCouleur = remember(nomAffiche) { MurBibliotheque.cleCouleur(nomAffiche) }
    // Une case s'annonce au lecteur d'écran par son artiste et son titre.
    val decrit =
        listOf(artiste, titre).filter(String::isNotBlank).joinToString(" — ")
    Box(
        modifier
            .visibiliteEcran { visible = it }
            .semantics { contentDescription = decrit },
    ) {
        val image = vignette.value?.image
        when {
            image != null ->
                Image(
                    remember(image) { image.asImageBitmap() },
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )

            // Une case seule sans image prend la carte typographique ; une
            // case de mosaïque, ou encore en attente, un aplat de couleur.
            vignette.value != null && !mosaique ->
                CaseTypographique(nomAffiche, sousTitre, cleCouleur)

            else ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Color(
                                remember(nomAffiche, sousTitre) {
                                    MurBibliotheque.couleurRepli(nomAffiche, sousTitre)
                                },
                            ),
                        ),
                )
        }
    }
}
