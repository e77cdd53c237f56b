package fr.talraria.acemymusic.coeur

/**
 * Une piste normalisée en artiste + titre, pour les exports. Construite depuis une
 * fiche de bibliothèque ou un titre de liste ; le chemin n’est connu que pour une fiche.
 */
data class PisteExport(
    val artiste: String,
    val titre: String,
    val album: String = "",
    val dureeMs: Long = 0,
    val chemin: String? = null,
) {
    /**
     * Both builders fill artist and title; only the library-card builder can supply a path.
     */
    companion object {
        /** Le chemin est le nom seul, ou le dossier (sans « / » final) suivi du nom. */
        fun de(f: FicheBiblio) = f.identite.let { (artiste, titre) ->
            PisteExport(
                artiste, titre, f.album, f.dureeMs,
                if (f.dossier.isEmpty()) f.nom else "${f.dossier.trimEnd('/')}/${f.nom}",
            )
        }

        /**
         * A list title carries no file location, so chemin stays null here.
         */
        fun de(t: TitreListe) = PisteExport(t.artiste, t.titre, t.album, t.dureeMs)
    }
}
