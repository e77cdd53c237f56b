/*
 * Lists the editable tag fields, each pairing a stable key with a display label, and maps a key
 * back to its field.
 */
package fr.talraria.acemymusic.coeur

/** Champs éditables, avec leur clé et leur libellé d'affichage. */
enum class ChampTag(val cle: String, val libelle: String) {
    TITRE("titre", "Titre"),
    ARTISTE("artiste", "Artiste"),
    ARTISTE_ALBUM("artiste_album", "Artiste de l'album"),
    ALBUM("album", "Album"),
    ANNEE("annee", "Année"),
    ANNEE_ALBUM("annee_album", "Année de l'album"),
    PISTE("piste", "Piste"),
    DISQUE("disque", "Disque"),
    GENRE("genre", "Genre"),
    BPM("bpm", "BPM"),
    LICENCE("licence", "Licence"),
    ;

    companion object {
        /**
         * The key must match cle exactly, including case: "titre" gives TITRE, while "Titre" or an
         * unknown key throws ErreurTags.
         */
        @Throws(ErreurTags::class)
        fun depuisCle(cle: String): ChampTag =
            entries.firstOrNull { it.cle == cle }
                ?: throw ErreurTags("champ inconnu : $cle")
    }
}
