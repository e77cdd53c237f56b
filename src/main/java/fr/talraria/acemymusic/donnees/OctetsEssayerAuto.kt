/*
 * Reads the temporary file fully into memory, then deletes it from disk.
 */
package fr.talraria.acemymusic.donnees

import java.io.File

class OctetsEssayerAuto(private val tmp: File) {
    suspend operator fun invoke(): ByteArray {
        val bytes = tmp.readBytes()
        tmp.delete()
        return bytes
    }
}
