package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Un bouton portant le choix courant ([titre] devant, s'il n'est pas vide), qui déroule les
 * [options] ; choisir une option la passe à [choisir] et referme le menu. Chaque option porte le
 * tag « [prefixe]-nom ».
 */
@Composable
fun <T> MenuDeroulant(
    titre: String,
    options: List<T>,
    choisi: T,
    libelle: (T) -> String,
    tag: String,
    prefixe: String,
    choisir: (T) -> Unit,
) {
    var ouvert by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { ouvert = true }, modifier = Modifier.testTag(tag)) {
            Text(if (titre.isBlank()) libelle(choisi) else "$titre : ${libelle(choisi)}")
        }
        DropdownMenu(expanded = ouvert, onDismissRequest = { ouvert = false }) {
            options.forEach { o ->
                DropdownMenuItem(
                    text = { Text(libelle(o)) },
                    onClick = {
                        ouvert = false
                        choisir(o)
                    },
                    modifier = Modifier.testTag("$prefixe-${libelle(o)}"),
                )
            }
        }
    }
}
