package fr.talraria.acemymusic.ui

/** Type de contenu de l'élément à l'index donné. */
private class TypeDesElements(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
