package fr.talraria.acemymusic.ui

/** Type de contenu par défaut de `items` : aucun. */
internal object FeuilleAssocierSansType : (Any?) -> Any? {
    /**
     * Returns null for every element, whatever the element is.
     */
    override fun invoke(element: Any?): Any? = null
}
