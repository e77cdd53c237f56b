package fr.talraria.acemymusic.ui

/** Allocation statique d'un lambda : `(Any?) -> Nothing?`. */
private object ContenuNul : (Any?) -> Nothing? {
    /**
     * One shared instance that returns null for every item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
