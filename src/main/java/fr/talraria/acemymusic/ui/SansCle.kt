/*
 * Content-type function for grid items that returns null for every element.
 */
package fr.talraria.acemymusic.ui

// Type de contenu par defaut des elements de la grille : aucun.
private object SansCle : (Any?) -> Any? {
    override fun invoke(element: Any?) = null
}
