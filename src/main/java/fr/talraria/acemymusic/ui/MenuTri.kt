package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Contient le menu déroulant de choix du tri de la bibliothèque, stocké par son nom.
 */
@Composable
internal fun MenuTri(tri: TriBibliotheque, triNom: MutableState<String>) {
    // Stores the enum name rather than its label, so relabelling keeps the saved choice.
    MenuDeroulant("", TriBibliotheque.entries, tri, { it.libelle }, "tri-biblio", "tri") {
        triNom.value = it.name
    }
}
