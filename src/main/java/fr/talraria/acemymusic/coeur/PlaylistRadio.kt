package fr.talraria.acemymusic.coeur

/** Résultat du tri d'une playlist de radio. */
data class PlaylistRadio(
    /** Identifiants retenus, dans l'ordre. */
    val ids: List<String>,
    /** Nombre de titres diffusés. */
    val diffuses: Int,
    /** Titres sans lien utilisable. */
    val sansLien: List<TitreDiffuse>,
    /** Pistes locales laissées de côté. */
    val locaux: Int = 0,
    /** Liens reconnus mais déjà ouverts. */
    val dejaOuverts: Int = 0,
) {
    /** Adresses regroupées par lots. */
    val adresses: List<String> get() = PlaylistsRadio.lots(ids)
}
