package fr.talraria.acemymusic.coeur.decouvertes

/**
 * Une piste trouvée par une source de découverte.
 *
 * @param id identifiant dans la source.
 * @param dureeS durée en secondes, ou null.
 * @param genres genre(s) déclaré(s) en métadonnée.
 * @param image pochette (peut être null).
 * @param licence résumé lisible (ex. « CC BY-NC-SA 4.0 ») ou null.
 * @param source source du titre.
 */
data class TitreDecouvert(
    val id: String,
    val titre: String,
    val artiste: String,
    val album: String?,
    val genres: List<String>,
    val dureeS: Int?,
    val url: String,
    val image: String?,
    val licence: String?,
    val source: SourceDecouverte = SourceDecouverte.DOGMAZIC,
)
