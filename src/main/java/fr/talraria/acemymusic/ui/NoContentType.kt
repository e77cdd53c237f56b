package fr.talraria.acemymusic.ui

/** Type de contenu nul pour chaque item de la file. */
private class NoContentType(
    private val items: List<EntreeFile>,
) : (Int) -> Any? {
    /**
     * items[i] throws on an out-of-range i; the result is always null.
     */
    override fun invoke(i: Int): Any? = null.also { items[i] }
}
