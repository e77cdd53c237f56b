package fr.talraria.acemymusic.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Contexte fourni par un écran « hôte » : lorsqu'il est non-null, [BarreOutils]
 * écrit ses puces dans [HoteRail.puces] au lieu de les afficher elle-même.
 *
 * - `LocalHoteRail == null` (valeur par défaut) : la barre affiche ses puces
 *   sur sa deuxième ligne.
 * - `LocalHoteRail != null` : la barre écrit ses puces dans [HoteRail.puces] ;
 *   le rendu interne des puces est omis.
 */
internal val LocalHoteRail = compositionLocalOf<HoteRail?> { null }

/**
 * Barre « recherche + puces ». La barre n'a pas d'état interne — tout est
 * porté par l'appelant. Cette barre :
 *
 *  - Expose le `OutlinedTextField` filtre texte (paramètres `q`/`changerQ`),
 *    avec [rechercher] en placeholder et [tag] comme testTag.
 *  - Affiche une bascule liste/mur si [basculeMur] est non-null — passer `null`
 *    masque simplement la bascule.
 *  - Affiche une icône « Tout écouter » si [onTout] est non-null — passer
 *    `null` masque cette icône.
 *  - Sur la deuxième ligne, défilante : le slot [actions], puis le compteur
 *    [compte] s'il est non-null, puis le slot [extra], puis les [puces].
 *  - Chaque puce porte son **testTag** via [Puce.tag].
 */
@Composable
fun BarreOutils(
    q: String,
    changerQ: (String) -> Unit,
    rechercher: String,
    tag: String,
    puces: List<Puce>,
    compte: String? = null,
    extra: (@Composable () -> Unit)? = null,
    basculeMur: Boolean? = null,   // null = pas de switch liste/mur affiché
    onBascule: (Boolean) -> Unit = {},
    onTout: (() -> Unit)? = null,  // null = pas d'icône "Tout écouter" affichée
    ecouterLibelle: String = "▶ Tout écouter",
    toutTag: String = "tout-ecouter",
    // Slot rendu en tête de la deuxième ligne. Passer null ne rend rien.
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // Avec un hôte, les puces lui sont transmises en SideEffect, après la
    // composition, plutôt que pendant celle-ci.
    val rail = LocalHoteRail.current
    if (rail != null) {
        // SideEffect runs after every successful composition, so the host's list is replaced with
        // the current puces on each recomposition, and never from a composition that is discarded.
        SideEffect { rail.puces = puces }
    }
    Column(
        Modifier.testTag("barre-outils"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Ligne 1 — champ texte + (éventuellement) switch liste/mur + icône
        // « Tout écouter » si [onTout] est fourni.
        // heightIn(min=48.dp) : 48 dp = cible tactile minimale.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the field the width left after the optional switch and play button,
            // so it shrinks when those are shown.
            OutlinedTextField(
                value = q, onValueChange = changerQ,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag(tag),
                placeholder = { Text(rechercher, maxLines = 1) },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true,
            )
            // Switch liste/mur (masqué si basculeMur == null).
            if (basculeMur != null) {
                BasculeMurIcones(mur = basculeMur, changer = onBascule)
            }
            // Action « Tout écouter » (masquée si onTout == null), posée après
            // la bascule.
            if (onTout != null) {
                // onTout is smart-cast to non-null inside this branch, so it can be passed
                // directly as onClick.
                FilledTonalIconButton(
                    onClick = onTout,
                    modifier = Modifier.testTag(toutTag),
                ) { Icon(Icons.Filled.PlayArrow, contentDescription = ecouterLibelle) }
            }
        }
        // Ligne 2 — défilement horizontal : actions, compteur éventuel, slot
        // extra, puis les puces.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Invoked with this row as receiver, so the slot gets RowScope modifiers and shares
            // the scrolling row's 6 dp spacing.
            actions?.invoke(this)
            // Compteur en labelMedium / onSurfaceVariant — visuel de contexte
            // secondaire. Masqué si `compte` est null.
            if (compte != null) {
                // compte is displayed as given; any counting or formatting is up to the caller.
                Text(
                    compte, modifier = Modifier.testTag("compte-liste"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            extra?.invoke()
            // With a host, every iteration hits continue, so no chip is drawn here, while actions,
            // compte and extra above still render in this row.
            for (p in puces) {
                // Avec un hôte (LocalHoteRail non-null), les puces sont rendues
                // par lui ; on ne les rend PAS ici (sinon doublon visuel).
                if (rail != null) continue
                FilterChip(
                    selected = p.choisie,
                    onClick = p.choisir,
                    label = { Text(p.texte) },
                    modifier = Modifier.testTag(p.tag),
                )
            }
        }
    }
}

/**
 * Bascule liste/mur — deux [IconToggleButton] portant `vue-liste` / `vue-mur`,
 * avec le bouton actif coloré en primary.
 */
@Composable
fun BasculeMurIcones(mur: Boolean, changer: (Boolean) -> Unit) {
    // Each child button keeps its own testTag and contentDescription.
    Row(
        Modifier.testTag("bascule-mur"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The callback ignores the toggled value and always sends false, so tapping the already
        // active list button keeps the list view instead of flipping to the wall. The two buttons
        // behave as a selector, not as independent toggles.
        IconToggleButton(
            checked = !mur, onCheckedChange = { changer(false) },
            modifier = Modifier.testTag("vue-liste").semantics(mergeDescendants = false) { contentDescription = "Liste" },
        ) {
            // The colour follows the same condition as checked, so the highlighted glyph always
            // matches the button reported as checked.
            Text("☰", color = if (!mur) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleLarge)
        }
        // Same as the list button: this one always sends true, even when the wall is already
        // active.
        IconToggleButton(
            checked = mur, onCheckedChange = { changer(true) },
            modifier = Modifier.testTag("vue-mur").semantics(mergeDescendants = false) { contentDescription = "Mur" },
        ) {
            Text("▦", color = if (mur) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleLarge)
        }
    }
}
