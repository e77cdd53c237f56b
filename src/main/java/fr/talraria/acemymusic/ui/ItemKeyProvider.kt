package fr.talraria.acemymusic.ui

/** Restitue la clé de l'élément situé à l'index donné. */
class ItemKeyProvider(
    private val key: (item: @JvmSuppressWildcards Any) -> Any,
    private val items: List<@JvmSuppressWildcards Any>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
