/*
 * Key function that gives every item no key by returning null.
 */
package fr.talraria.acemymusic.ui

private class SansCleGrille {
    operator fun invoke(item: Any?): Nothing? = null
}
