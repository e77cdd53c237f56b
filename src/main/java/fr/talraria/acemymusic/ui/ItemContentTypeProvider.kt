package fr.talraria.acemymusic.ui

/** Restitue le type de contenu de l'élément situé à l'index donné. */
class ItemContentTypeProvider(
    private val contentType: (item: @JvmSuppressWildcards Any) -> Any?,
    private val items: List<@JvmSuppressWildcards Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
