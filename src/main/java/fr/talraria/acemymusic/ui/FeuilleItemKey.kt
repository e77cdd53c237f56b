/*
 * Turns a per-version key function into one taking an index, looking the version up in items.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.VersionNouveautes

class FeuilleItemKey(
    private val key: Function1<VersionNouveautes, Any>,
    private val items: List<VersionNouveautes>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
