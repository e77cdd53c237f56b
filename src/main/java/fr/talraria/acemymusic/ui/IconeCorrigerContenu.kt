package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.talraria.acemymusic.coeur.ChampTag

/** Petite icône d'édition affichée pour un champ à corriger. */
@Composable
internal fun IconeCorrigerContenu(c: ChampTag) =
    Icon(
        Icons.Filled.Edit, "Corriger ${c.libelle}", Modifier.size(16.dp)
    )
