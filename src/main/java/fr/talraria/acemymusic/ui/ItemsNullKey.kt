/*
 * Singleton function that ignores its argument and always returns null.
 */
package fr.talraria.acemymusic.ui

private object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
