package fr.talraria.acemymusic.ui

/** Maps a grid index to the content type of the item at that index. */
private class ItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? by { contentType(items[it]) }
