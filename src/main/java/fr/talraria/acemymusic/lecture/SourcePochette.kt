/*
 * A named lookup taking artist and title, yielding a string or null.
 */
package fr.talraria.acemymusic.lecture

interface SourcePochette {
    val nom: String
    suspend fun chercher(artiste: String, titre: String): String?
}
