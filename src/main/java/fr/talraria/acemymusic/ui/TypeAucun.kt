package fr.talraria.acemymusic.ui

/** Type de contenu par défaut des éléments : aucun. */
internal object TypeAucun : (Any?) -> Any? {
    /**
     * Gives null for every item, whether the item is null or not.
     */
    override fun invoke(item: Any?): Any? = null

}
