package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonObject

/**
 * Un bloc autonome de la fiche technique : son état, sa date et, le cas échéant, la raison de
 * cet état.
 */
interface BlocFiche {
    val etat: EtatBloc
    /**
     * This is optional. BlocLiens writes the "le" key only when it is non-null.
     */
    val le: Long?
    val raison: String?

    /** État + contenu du bloc (la raison à la place du contenu si elle est présente). */
    fun versJson(): JsonObject
}
