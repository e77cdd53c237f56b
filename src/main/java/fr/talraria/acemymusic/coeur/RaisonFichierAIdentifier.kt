/*
 * Lists the defects a music file can show. Each defect carries a stable code, a short label, a
 * longer explanation and a severity. Entries are declared from most severe (5) to least (1).
 * depuisCode turns a stored code back into its entry.
 */
package fr.talraria.acemymusic.coeur

/** Ce qui manque ou cloche dans un fichier. */
enum class RaisonFichierAIdentifier(
    val code: String,
    val libelle: String,
    val explication: String,
    val gravite: Int
) {
    /**
     * Missing artist and missing title share the top severity of 5, above a tag/name conflict (4).
     */
    SANS_ARTISTE("sans_artiste", "artiste absent",
        "Aucun artiste dans les tags, ou un artiste générique (« <unknown> », « Unknown Artist », « Artiste inconnu », « Various Artists »…).", 5),
    SANS_TITRE("sans_titre", "titre = nom du fichier",
        "Aucun titre dans les tags : Android affiche le nom du fichier à la place (titre égal au nom sans extension).", 5),
    CONFLIT("conflit", "tags ≠ nom",
        "Le nom du fichier « Artiste - Titre » et les tags désignent deux morceaux différents : l'un des deux est faux.", 4),
    NOM_NEWPIPE("nom_newpipe", "nom NewPipe / YouTube",
        "Fichier tel que NewPipe ou YouTube l'a nommé : identifiant de vidéo « [xxxxxxxxxxx] » ou artiste « … - Topic ».", 3),
    MENTIONS("mentions", "mentions dans le titre",
        "Le titre contient « (Official Video) », « Lyrics », « Audio », « Clip officiel »… : ce n'est pas le vrai titre du morceau.", 3),
    DOUBLON("doublon", "doublon probable",
        "Un autre fichier du téléphone semble être le même morceau (même artiste et titre, durée à ±3 s) et serait à garder plutôt que celui-ci.", 2),
    /**
     * The last three entries all have severity 1 and describe tags that are merely absent.
     */
    SANS_ALBUM("sans_album", "album absent",
        "Aucun album dans les tags.", 1),
    SANS_ANNEE("sans_annee", "année absente",
        "Aucune année dans les tags (listes par décennie, nom rangé « (année) »).", 1),
    SANS_POCHETTE("sans_pochette", "pas de pochette",
        "Le fichier ne contient pas de pochette : les autres lecteurs (voiture, ordinateur) n'en afficheront pas.", 1);

    companion object {
        /**
         * Searches the entries in declaration order and returns null when no code matches.
         */
        fun depuisCode(c: String) = entries.find { it.code == c }
    }
}
