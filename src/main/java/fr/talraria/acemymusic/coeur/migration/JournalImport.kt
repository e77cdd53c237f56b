package fr.talraria.acemymusic.coeur.migration

import java.io.File
import java.io.FileNotFoundException

/**
 * Journal de progression d'un import : une ligne par étape franchie, ajoutée à la fin du fichier.
 * La première ligne désigne le manifeste auquel le journal se rapporte.
 */
class JournalImport @Throws(FileNotFoundException::class) constructor(private val fichier: File) {

    /**
     * Loaded once at construction; after that, reads use memory and each new step is appended to
     * both.
     */
    private val lignes: MutableList<String> =
        if (fichier.isFile) fichier.readLines().toMutableList() else mutableListOf()

    /** Empreinte du manifeste inscrite en première ligne, ou null s'il n'y en a pas. */
    fun manifeste(): String? = lignes.firstOrNull()?.takeIf { it.startsWith(PREFIXE_MANIFESTE) }
        ?.removePrefix(PREFIXE_MANIFESTE)

    /**
     * Exact match only: the key must be written exactly as it was noted.
     */
    fun valide(cle: String): Boolean = lignes.any { it == "$PREFIXE_VALIDE$cle" }
    fun confirme(): Boolean = lignes.any { it == CONFIRME }
    fun applique(): Boolean = lignes.any { it == APPLIQUE }

    /** Vide le journal puis y inscrit le manifeste donné. */
    fun repartirDe(shaManifeste: String) {
        lignes.clear()
        fichier.parentFile?.mkdirs()
        // Truncating first makes the manifest the first line, which is where manifeste() looks.
        fichier.writeText("")
        entrer("$PREFIXE_MANIFESTE$shaManifeste")
    }

    fun noterValide(cle: String) = entrer("$PREFIXE_VALIDE$cle")
    fun noterConfirme() = entrer(CONFIRME)
    fun noterApplique() = entrer(APPLIQUE)

    private fun entrer(ligne: String) {
        lignes += ligne
        // Each step goes to disk as it happens, so progress survives an interrupted import.
        fichier.appendText("$ligne\n")
    }

    private companion object {
        const val PREFIXE_MANIFESTE = "manifeste "
        const val PREFIXE_VALIDE = "valide "
        const val CONFIRME = "confirme"
        const val APPLIQUE = "applique"
    }
}
