package fr.talraria.acemymusic.coeur

/** Fichier d'un album : identifiant, tags actuels, durée en secondes et identifiants
 *  d'enregistrement associés. */
data class FichierAlbum(
    val id: String,
    val artiste: String?,
    val titre: String?,
    val dureeS: Double?,
    val mbRecording: String? = null,
    val mbReleasetrack: String? = null,
    val acoustidRecordings: List<String> = emptyList(),
)
