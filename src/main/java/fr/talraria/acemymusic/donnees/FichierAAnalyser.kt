package fr.talraria.acemymusic.donnees

/** Fichier a analyser : cle, chemin (URI) et duree ; les resultats
 *  (BPM, confiance, LUFS, crete) sont nullables. */
data class FichierAAnalyser(
    val cle: String, val uri: String, val dureeMs: Long,
    val bpm: Double? = null, val confiance: Double? = null,
    val lufs: Double? = null, val crete: Double? = null,
)
