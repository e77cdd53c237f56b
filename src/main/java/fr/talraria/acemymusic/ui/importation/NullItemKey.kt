package fr.talraria.acemymusic.ui.importation

// Default per-item value of a lazy list: none.
object NullItemKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so a null item gives null as well.
     */
    override fun invoke(item: Any?): Any? = null
}
