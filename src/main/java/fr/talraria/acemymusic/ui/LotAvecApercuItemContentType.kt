/*
 * Adapts a per-correction content type function to index-based lookup by resolving each index
 * through items.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.menage.Correction

private class LotAvecApercuItemContentType(
    private val contentType: (Correction) -> Any?,
    private val items: List<Correction>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
