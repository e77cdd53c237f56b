package fr.talraria.acemymusic.ui

/** Type de contenu par défaut des éléments : aucun. */
internal object CleAucune : (Any?) -> Any? {
    /**
     * Always null, whatever the item; the argument is never read.
     */
    override fun invoke(item: Any?): Any? = null

}
