package fr.talraria.acemymusic.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import fr.talraria.acemymusic.coeur.menage.SanteBibliotheque
import fr.talraria.acemymusic.coeur.menage.TypeMenage

/**
 * La carte de migration de la grille « Santé de la bibliothèque », alimentée par les
 * constats de migration du bilan.
 */
internal class ItemCarteMigration(
    private val bilan: SanteBibliotheque.Bilan,
    private val onOuvrir: (TypeMenage) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // This card gets the migration findings themselves rather than counts, and always opens
        // the MIGRATION type.
        CarteMigrationRangee(
            bilan.de(TypeMenage.MIGRATION),
            { onOuvrir(TypeMenage.MIGRATION) },
        )
    }
}
