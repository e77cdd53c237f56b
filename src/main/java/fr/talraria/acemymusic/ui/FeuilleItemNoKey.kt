/*
 * A function that returns null for every version it is given.
 */
package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.VersionNouveautes

object FeuilleItemNoKey : Function1<VersionNouveautes, Nothing?> {
    override fun invoke(it: VersionNouveautes): Nothing? = null
}
