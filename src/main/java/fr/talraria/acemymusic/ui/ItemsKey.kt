package fr.talraria.acemymusic.ui

/** Maps a grid index to the key of the item at that index. */
private class ItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? by { key(items[it]) }
