package fr.talraria.acemymusic.donnees

/**
 * Mesures d'un fichier : sonie (LUFS, NaN si non mesurée), gain et crête,
 * tempo et sa confiance, SHA-256 du contenu ; [decode] dit si elles viennent
 * d'un décodage de l'extrait.
 */
data class MesureFichier(
    val lufs: Double,
    val gainDb: Double?,
    val crete: Double?,
    val bpm: Double?,
    val confiance: Double?,
    val sha: String?,
    val decode: Boolean = false,
)
