/*
 * Computes the audio key of the given file, in the format derived from its name. Any thrown
 * failure gives null.
 */
package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.CleAudio
import java.io.File
import java.io.FileInputStream

internal fun versTelephoneSansVerrouCleRecue(nom: String, part: File): String? = runCatching {
    CleAudio.cleEtSha(CleAudio.format(nom)) { FileInputStream(part) }.first
}.getOrNull()
