/*
 * Adapts a per-element key function to an index by reading the element at that position.
 */
package fr.talraria.acemymusic.ui

private class CleItem(
    private val cle: (Pair<String, List<VerificationEcran>>) -> Any,
    private val items: List<Pair<String, List<VerificationEcran>>>
) : (Int) -> Any? {
    override fun invoke(p1: Int) = cle(items[p1])
}
