/*
 * Enumerates the strategies for identifying a track and its artist; each carries a French label
 * naming the tags or file name it used.
 */
package fr.talraria.acemymusic.coeur

/**
 * Stratégie utilisée pour identifier la piste et son interprète.
 */
enum class SourceIdentite(val libelle: String) {
    ETIQUETTES("tags du fichier (artiste et titre)"),
    ETIQUETTES_ARTISTE_REPETE("tags du fichier, artiste répété en tête du titre retiré"),
    /**
     * Unlike the next entry, this one splits an « Artiste - Titre » title tag even though an
     * artist tag exists, because that tag holds a channel or label.
     */
    TITRE_ARTISTE_TITRE("tag de titre « Artiste - Titre » (le tag d'artiste est une chaîne ou un label)"),
    TITRE_SEUL_DECOUPE("tag de titre « Artiste - Titre » (aucun tag d'artiste)"),
    ARTISTE_ET_NOM("tag d'artiste ; titre tiré du nom du fichier (tag de titre absent ou identique au nom)"),
    NOM_FICHIER("nom du fichier (« Artiste - Titre »)"),
    TITRE_SANS_ARTISTE("tag de titre seul (artiste inconnu)"),
    NOM_SANS_ARTISTE("nom du fichier seul (artiste inconnu)"),
    LIBRE_DE_DROITS(
        "titre libre de droits nettoyé (mentions de licence, emojis, guillemets, « Titre by Artiste »)",
    ),
}
