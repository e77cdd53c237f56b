package fr.talraria.contrat.mymusic1

/** Un titre à enrichir. */
data class TitreDemande(
    val interprete: String,
    val titre: String,
    /** Durée annoncée, en millisecondes, si elle est connue. */
    val dureeMs: Long? = null,
    /** Identifiant MusicBrainz déjà connu, s'il y est. */
    val mbid: String? = null,
    val station: String? = null,
    /** Horodatage de diffusion, si connu. */
    val diffuseA: Long? = null,
)
