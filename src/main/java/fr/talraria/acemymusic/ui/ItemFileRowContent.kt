/*
 * Draws one queue row as a tappable title and artist column plus a drag handle, inside a caller's
 * RowScope. A tap goes through FileClickAction, which asks the remote to play that entry. A drag
 * on the handle runs dragPoignee, which writes the dragged row's key into glisse and the finger's
 * vertical travel into decalage. These two states belong to the caller and are shared by every
 * row. On release, the travel becomes a move to a new rank in the queue.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.R
import kotlin.math.roundToInt

// Contenu de la rangée d'une entrée de la file : titre + artiste, et la poignée de
// tirage affichée à droite.
internal class ItemFileRowContent(
    private val telecommande: Telecommande,
    private val fichier: EntreeFile,
    private val cle: String,
    private val vues: State<List<EntreeFile>>,
    private val actuelle: State<EntreeFile>,
    private val hauteurPx: Float,
    private val glisse: MutableState<String?>,
    private val decalage: MutableFloatState,
) {
    @Composable
    @Suppress("FunctionNaming")
    operator fun RowScope.invoke() {
        // fillMaxSize : le fond opaque recouvre toute la zone de balayage du SwipeToDismissBox parent.
        val fond = MaterialTheme.colorScheme.surface
        // Keyed on telecommande and fichier, so the click action is rebuilt only when one of them
        // changes and clickable otherwise keeps the same instance.
        val cliquer = remember(telecommande, fichier) { FileClickAction(telecommande, fichier) }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(fond)
                .clickable(onClick = cliquer)
                .padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // The "● " prefix marks entries whose demande flag is true.
                Text(
                    text = (if (fichier.demande) "● " else "") + fichier.titre,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With an empty artist the column keeps only the title line.
                if (fichier.artiste.isNotEmpty()) {
                    Text(
                        text = fichier.artiste,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Poignée de tirage : la glisser verticalement déplace l'entrée dans la file.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .testTag("poignee-file")
                    .pointerInput(cle) {
                        // Because pointerInput is keyed on cle alone, the gesture keeps the
                        // hauteurPx and telecommande it captured until the key changes. vues and
                        // actuelle are State objects, so their latest values are read when the
                        // drag ends.
                        dragPoignee(
                            cle = cle,
                            vues = vues,
                            glisse = glisse,
                            decalage = decalage,
                            actuelle = actuelle,
                            hauteurPx = hauteurPx,
                            telecommande = telecommande,
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_deplacer),
                    contentDescription = "Déplacer",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Toucher une entrée de la file la lance. */
private class FileClickAction(
    private val telecommande: Telecommande,
    private val fichier: EntreeFile,
) : () -> Unit {
    /**
     * Passes the entry's own index field, not its position in the displayed list.
     */
    override fun invoke() = telecommande.jouerDeLaFile(fichier.index)
}

/**
 * Glissement de la poignée : la ligne [cle] suit le doigt ([decalage], en pixels) ; au lâcher,
 * l'entrée [actuelle] est déplacée d'autant de rangs que de hauteurs de ligne parcourues, dans
 * l'ordre de [vues].
 */
internal suspend fun PointerInputScope.dragPoignee(
    cle: String,
    vues: State<List<EntreeFile>>,
    glisse: MutableState<String?>,
    decalage: MutableFloatState,
    actuelle: State<EntreeFile>,
    hauteurPx: Float,
    telecommande: Telecommande,
) {
    // Both end and cancel clear glisse and decalage, so no row stays marked as dragged. At the
    // end, the rank shift is decalage / hauteurPx rounded, clamped to the list bounds. For
    // example, with a 100 px row height, +230 px from rank 1 gives 1 + 2 = rank 3, and −260 px
    // gives 1 − 3 = −2, clamped to 0. If actuelle is absent from vues, de is −1 and nothing moves.
    // The move call passes the entries' index fields, not list positions.
    detectDragGestures(
        onDragStart = {
            glisse.value = cle
            decalage.floatValue = 0f
        },
        onDragEnd = {
            val l = vues.value
            val de = l.indexOf(actuelle.value)
            val vers = (de + (decalage.floatValue / hauteurPx).roundToInt()).coerceIn(0, l.lastIndex)
            if (de >= 0 && vers != de) telecommande.deplacerDansLaFile(l[de].index, l[vers].index)
            glisse.value = null
            decalage.floatValue = 0f
        },
        onDragCancel = {
            glisse.value = null
            decalage.floatValue = 0f
        },
        onDrag = { change, delta ->
            change.consume()
            decalage.floatValue += delta.y
        },
    )
}
