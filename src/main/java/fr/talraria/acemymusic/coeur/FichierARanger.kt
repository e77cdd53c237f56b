package fr.talraria.acemymusic.coeur

/** Fichier à ranger, avec les tags que l'on veut écrire. [artiste] et [album] sont l'artiste
 *  et l'album du morceau, distincts de [artisteAlbum] et [anneeAlbum]. */
data class FichierARanger(
    val id: Long,
    val nom: String,
    val dossier: String,
    val artiste: String,
    val titre: String,
    val annee: Int? = null,
    val suivi: Boolean = false,
    val album: String = "",
    val piste: String? = null,
    val disque: String? = null,
    val artisteAlbum: String? = null,
    val anneeAlbum: Int? = null,
) {
    /** Champs de tags à écrire ; le titre et l'artiste sont débarrassés des espaces en bordure. */
    fun champs(): ChampsTags = ChampsTags(
        titre = titre.trim(),
        artiste = artiste.trim(),
        artisteAlbum = artisteAlbum,
        album = album,
        annee = annee,
        piste = piste,
        disque = disque,
        anneeAlbum = anneeAlbum,
    )
}
