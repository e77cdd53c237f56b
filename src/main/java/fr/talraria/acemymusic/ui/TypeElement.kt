package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.decouvertes.TitreDecouvert

class TypeElement(private val items: List<TitreDecouvert>) : Function1<Int, Any?> {
    // No content type is set: every item gets null
    override fun invoke(i: Int): Any? {
        // Still throws for an index outside items before returning null.
        items[i]
        return null
    }
}
