package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable

import fr.talraria.acemymusic.coeur.menage.SanteBibliotheque
import fr.talraria.acemymusic.coeur.menage.TypeMenage

/* Une section de la liste des constats : le compteur et la carte d'un seul
 * type de ménage. */
internal class DureesParMenage(
    private val bilan: SanteBibliotheque.Bilan,
    private val menage: TypeMenage,
    private val ouvrir: (TypeMenage) -> Unit,
) {
    @Composable
    fun Contenu() {
        val constats = bilan.de(menage)
        val corrigeables = bilan.corrigeables(menage)
        // Clicking the card opens only this section's menage type, fixed when the section was
        // built.
        CarteDurees(constats, corrigeables) { ouvrir(menage) }
    }
}
