package fr.talraria.acemymusic.ui

/** Clé d'un item de file, par index de liste (cohérent avec `itemsIndexed`). */
private class KeyedItemAt(
    private val key: (Int, EntreeFile) -> Any,
    private val items: List<EntreeFile>,
) : (Int) -> Any {
    /**
     * i must be a valid index into items, else IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
