package fr.talraria.acemymusic.coeur

/** Origine d'un manque à corriger, avec son libellé. */
enum class ManqueCorrection(val libelle: String) {
    /**
     * Declaration order sets each entry's ordinal and the enum's natural compareTo, so reordering
     * entries changes any sort or ordinal-based use.
     */
    INTERPRETE("interprète absent"),                // aucun artiste
    TITRE("titre absent"),                          // aucun titre
    NOM_DE_FICHIER("titre en forme de nom de fichier"), // le titre n'est qu'un nom de fichier
    NOM_NEWPIPE("nom NewPipe / YouTube ou « - Topic »"), // nom laissé par NewPipe / YouTube
    MENTIONS("mentions dans le titre"),             // « [Official Video] », « (HD) »…
    CONFLIT("tags ≠ nom"),                          // le nom dit autre chose que les tags
    ANNEE_SUSPECTE("année suspecte"),               // année invraisemblable
    GENRE_VIDE("genre vide de sens"),               // genre sans contenu utile
}
