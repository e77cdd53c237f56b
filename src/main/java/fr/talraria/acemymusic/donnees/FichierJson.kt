package fr.talraria.acemymusic.donnees

import java.io.File

/**
 * Lecture/écriture d'un fichier texte, avec écriture par un fichier
 * temporaire puis renommage. Une lecture qui échoue renvoie null,
 * l'appelant utilise sa valeur par défaut.
 */
class FichierJson(private val f: File) {

    fun lire(): String? = runCatching { f.readText() }.getOrNull()

    fun ecrire(texte: String) {
        // The temporary file sits beside the target, in the same directory, so the final step is a
        // rename.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(texte)
        tmp.renameTo(f)
    }
}
