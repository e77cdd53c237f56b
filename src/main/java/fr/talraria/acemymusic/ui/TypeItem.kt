/*
 * Adapts a per-element content-type function to an index by reading the element at that position;
 * the result may be null.
 */
package fr.talraria.acemymusic.ui

private class TypeItem(
    private val contentType: (Pair<String, List<VerificationEcran>>) -> Any?,
    private val items: List<Pair<String, List<VerificationEcran>>>
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
