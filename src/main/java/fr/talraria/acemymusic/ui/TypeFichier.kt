package fr.talraria.acemymusic.ui

/** Type de contenu de l'élément à la position [index]. */
internal class TypeFichier(
    private val type: (Any?) -> Any?, private val items: List<*>
) : (Int) -> Any? {
    /**
     * The type function receives the element, not its index, at each call.
     */
    override fun invoke(index: Int): Any? = type(items[index])

}
