package fr.talraria.acemymusic.ui

/** Clé de l'élément à la position [index]. */
internal class CleFichier(
    private val cle: (Any?) -> Any?, private val items: List<*>
) : (Int) -> Any? {
    /**
     * index must lie in 0 until items.size, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = cle(items[index])

}
