/*
 * Builds the settings screen: a Scaffold with a back arrow and a snackbar host wraps a lazy grid
 * of cards, and the cards written inline here hold switches, a text field or a button that read
 * and write RadiosViewModel properties directly. Each control's callback writes straight into the
 * model, and the screen keeps no state of its own beyond the grid's scroll position. An optional
 * ServiceCle makes the grid jump to the key card, which only works while that card stays second in
 * the item order. Interrupteur, LigneTexte and Carte are public building blocks for these cards.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import fr.talraria.acemymusic.coeur.ServiceCle

/** Élément de la grille vers lequel on fait défiler lorsqu'une clé est fournie : [CarteCles]. */
private const val INDEX_CLES = 1

/**
 * Écran des réglages généraux, répartis en cartes thématiques dans une grille adaptative.
 * Quitter s'effectue par le bouton flèche de la barre.
 *
 * Lorsque [cle] est fournie, la grille défile jusqu'à [INDEX_CLES] à chaque changement de valeur.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranReglages(
    model: RadiosViewModel,
    messages: SnackbarHostState,
    retour: () -> Unit,
    cle: ServiceCle? = null,
) {
    // The scroll state is remembered so the LaunchedEffect below and the grid share the same
    // instance; a fresh state on each recomposition would lose both the position and the scroll
    // request.
    val grille = rememberLazyGridState()

    // Une clé fournie fait défiler la grille.
    LaunchedEffect(cle) {
        // The effect restarts whenever cle changes, so passing another key scrolls again, while
        // null does nothing and leaves the current position alone.
        if (cle != null) grille.scrollToItem(INDEX_CLES)
    }

    // The grid fits as many columns as allow at least 340dp each; for example, on a 1080dp-wide
    // screen 1048dp remain after 16dp of padding per side, enough for two columns but not three
    // (3×340 + 2×16 = 1052).
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Paramètres") },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        // The auto-mirrored arrow flips for right-to-left layouts, and this button
                        // is the only exit the screen offers, through retour.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(messages) },
    ) { marges ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(340.dp),
            modifier = Modifier.padding(marges).fillMaxSize(),
            state = grille,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // This card is item 0, which puts the key card at index 1; inserting anything before
            // it would break INDEX_CLES.
            item {
                // Each switch shows the model value it is given and writes the new value back on
                // toggle, so the model property is the single source of truth.
                Carte(
                    titre = "Détection automatique",
                    contenu = {
                        Interrupteur("Détecter AcestreamServer au lancement de l'appli", model.autoDetectApp) {
                            model.autoDetectApp = it
                        }
                        Interrupteur("Provisionner AcestreamServer automatiquement (USB / root)", model.autoProvisionApp) {
                            model.autoProvisionApp = it
                        }
                        Interrupteur("Provisionner BusyBox automatiquement (CE pilotage automatique)", model.autoProvisionBusybox) {
                            model.autoProvisionBusybox = it
                        }
                    },
                )
            }

            // ---- Clés (sur toute la largeur de la grille) -----------------------------------------
            item(span = { GridItemSpan(maxLineSpan) }) { CarteCles(cle) }

            // ---- Lecture, Ma radio, pochettes, tags --------------------------------------------------
            item(content = NormaliserSonItem)
            // These item contents are passed as values rather than built here, so their order
            // alone decides where they appear in the grid.
            item(content = EnchainementItem)
            item(content = StyleEnchainementItem)
            item(content = EcranAllumeItem)
            item(content = FiltresMaRadioItem)
            item(content = MorceauxItem)
            item(content = TagsEnLectureItem)
            item { CarteTagsConnus() }
            item { CarteTagsNonControles() }
            item(content = PochettesItem)
            item(content = CachePochettesItem)

            // ---- Services et compte ---------------------------------------------------------------
            item { CarteLidarr() }
            // The service and account cards take no parameters and get nothing from this screen.
            item { CarteListenBrainz() }
            item { CarteLiaison() }
            item { CarteMigrationWebradio() }
            item { CarteTransfert() }
            item { CarteAndroidAuto() }

            // ---- Moteur de lecture ----------------------------------------------------------------
            item {
                // The engine index is observed as a flow, so the field follows changes made
                // elsewhere.
                Carte(
                    titre = "Moteur de lecture",
                    contenu = {
                        val idxMoteur by model.idxServiceEngine.collectAsState()
                        LigneTexte(
                            libelle = "Indice du moteur",
                            description = "Service qui compose les flux (0 = 1er, 1 = 2e, …) : " +
                                "le moteur ACE, ou un VLC que l'application rencontre à l'ouverture " +
                                "et qui l'imite pour les morceaux.",
                            valeur = idxMoteur?.toString().orEmpty(),
                            chiffres = true,
                            onValeur = { model.setIdxServiceEngine(it.toIntOrNull() ?: 0) },
                        )
                    },
                )
            }

            // ---- Lecteur intégré ------------------------------------------------------------------
            item {
                // Both subtitle switches write their model flags independently; nothing here links
                // the French preference to the automatic setting.
                Carte(
                    titre = "Lecteur intégré",
                    contenu = {
                        Interrupteur("Sous-titres automatiques", model.sousTitresAuto) {
                            model.sousTitresAuto = it
                        }
                        Interrupteur("Privilégier le français", model.sousTitresFrancais) {
                            model.sousTitresFrancais = it
                        }
                    },
                )
            }

            // ---- Serveur de l'application ---------------------------------------------------------
            item {
                // The explanation below is chosen from the same flag the switch writes, so it
                // describes the mode currently selected.
                Carte(
                    titre = "Serveur de l'application",
                    contenu = {
                        Interrupteur(
                            "Serveur accessible sur le réseau local",
                            model.httpControlLan,
                        ) { model.httpControlLan = it }
                        Text(
                            text = if (model.httpControlLan)
                                "L'API (port 6879) écoute sur 0.0.0.0 : les autres appareils du réseau " +
                                    "local peuvent la contrôler. Le serveur AcestreamServer (6878) reste local."
                            else
                                "L'API (port 6879) n'écoute que sur localhost : repassé dans ce réglage, " +
                                    "elle se rebascule automatiquement (mode LAN → localhost).",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    },
                )
            }

            // ---- Cache & données ------------------------------------------------------------------
            item {
                // Each press calls viderCache immediately, with no confirmation step and no
                // feedback shown from here.
                Carte(
                    titre = "Cache & données",
                    contenu = {
                        Text(
                            text = "Efface les fichiers temporaires d'AcestreamServer (TEMP), les sous-titres téléchargés et " +
                                "apaise le ramasse-miettes de la machine virtuelle. N'affecte ni vos favoris ni vos réglages.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Button(onClick = { model.viderCache() }, modifier = Modifier.fillMaxWidth()) {
                            Text("Vider le cache à cet instant")
                        }
                    },
                )
            }

            // ---- Plantages, avancé, à propos ------------------------------------------------------
            item { CartePlantages() }
            // The advanced and about cards close the grid, after every other section.
            item { CarteAvance() }
            item { CarteAPropos() }
        }
    }
}

/** Ligne libellé + interrupteur. */
@Composable
fun Interrupteur(libelle: String, checked: Boolean, changer: (Boolean) -> Unit) {
    // The switch sits in a full-width row, so the label and switch share the card's width.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the label all the space the switch leaves free, so the switch stays at
        // the right edge and long labels wrap instead of pushing it out.
        Text(libelle, modifier = Modifier.weight(1f))
        // The switch is controlled: it only shows checked, so a caller that ignores changer leaves
        // it stuck in its old position.
        Switch(checked = checked, onCheckedChange = changer)
    }
}

/**
 * Champ de saisie d'un réglage : [libelle], [description] en dessous, clavier numérique si
 * [chiffres] ; chaque frappe est rendue à [onValeur].
 */
@Composable
fun LigneTexte(
    libelle: String,
    description: String,
    valeur: String,
    chiffres: Boolean = false,
    onValeur: (String) -> Unit,
) {
    // The field is controlled by valeur, so the text the user types only stays if onValeur feeds
    // it back into valeur. With chiffres set, only the keyboard changes, and the entered text is
    // not filtered. In the engine card, for example, an empty or non-numeric entry such as "abc"
    // goes through toIntOrNull and is stored as 0, while "2" is stored as 2.
    OutlinedTextField(
        value = valeur,
        onValueChange = onValeur,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(libelle) },
        supportingText = { Text(description) },
        singleLine = true,
        keyboardOptions = if (chiffres) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
    )
}

/** Carte thématique : un titre et la liste de ses réglages, séparés par un léger espace. */
@Composable
fun Carte(titre: String, contenu: @Composable () -> Unit) {
    // The card fills the width of its grid cell, so cards in the same row line up at the column
    // width.
    Card(modifier = Modifier.fillMaxWidth()) {
        // The 8dp spacing applies between every element that contenu emits as well as after the
        // title, so callers need no spacers of their own.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The title uses titleMedium from the current MaterialTheme, so it follows the app's
            // typography.
            Text(titre, style = MaterialTheme.typography.titleMedium)
            // contenu runs inside the Column, so its elements stack vertically under the title.
            contenu()
        }
    }
}
