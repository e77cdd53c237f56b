package fr.talraria.acemymusic.donnees

/** Un fichier audio trouvé sur l'appareil. */
data class FichierAudio(
    val id: Long,
    val nom: String,
    val taille: Long,
    val modifie: Long,
    val dureeMs: Long,
)
