package fr.talraria.acemymusic.dependances

import fr.talraria.acemymusic.RadiosApp

/** Porte l'instance de l'application. */
class Porteur {
    /**
     * Must be assigned before the first read, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: RadiosApp
}
