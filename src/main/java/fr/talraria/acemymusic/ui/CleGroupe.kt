package fr.talraria.acemymusic.ui

/** Clé du groupe à la position [index]. */
internal class CleGroupe(
    private val cle: (Any?) -> Any?, private val items: List<*>
) : (Int) -> Any? {
    /**
     * An index outside the bounds of items throws before cle runs.
     */
    override fun invoke(index: Int): Any? = cle(items[index])

}
