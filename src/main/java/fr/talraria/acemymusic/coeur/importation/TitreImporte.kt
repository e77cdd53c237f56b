package fr.talraria.acemymusic.coeur.importation

/**
 * Un morceau importe, dans un format independant du service d'origine.
 * [aResoudre] est vrai quand le titre manque mais que l'identifiant video
 * est connu.
 */
data class TitreImporte(
    val artiste: String = "",
    val titre: String = "",
    /** Album, vide si inconnu. */
    val album: String = "",
    val dureeMs: Long? = null,
    val isrc: String = "",
    /** Identifiant video quand la source le porte. */
    val idVideo: String = "",
    /** Date d'ajout a la source, brute. */
    val ajouteLe: String = "",
) {
    /** Le titre n'a pas pu etre lu : artiste/titre a resoudre via l'identifiant. */
    val aResoudre: Boolean get() = titre.isEmpty() && idVideo.isNotEmpty()

    /**
     * Only artist and title change; album, duration, ISRC, video id and date are kept. Once the
     * cleaned title is non-empty, aResoudre becomes false.
     */
    fun resolu(artiste: String, titre: String) = copy(
        artiste = texteImport(artiste),
        titre = texteImport(titre),
    )
}
