package fr.talraria.acemymusic.coeur

import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Flux audio d'un morceau, indépendamment de son origine.
 */
fun interface SourceAudio {
    /**
     * Besides throwing, ouvrir() may also return null; callers must handle both.
     */
    @Throws(FileNotFoundException::class)
    fun ouvrir(): InputStream?
}
