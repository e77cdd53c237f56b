package fr.talraria.acemymusic.ui

/** Type de contenu par défaut des éléments : aucun. */
object CleAbsente : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
