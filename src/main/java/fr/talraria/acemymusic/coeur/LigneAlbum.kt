package fr.talraria.acemymusic.coeur

// Une ligne de la page "Albums" : un album et éventuellement les versions autorisées pour lui.
data class LigneAlbum(
    val mbidReleaseGroup: String,
    val titre: String,
    val type: String,                // Album, Single, EP…
    val editions: Int,               // nombre de sorties officielles de cet album
    val premiereDate: String?,       // première sortie toutes éditions confondues
    val derniereDate: String?,       // dernière réédition
    val officielle: Boolean,
    val premiereParution: Boolean,
    val url: String,
    val parution: String? = null,    // date de la version conservée
    val plusieursArtistes: Boolean = false // vrai si plusieurs artistes distincts ont sorti des versions autorisées
)
