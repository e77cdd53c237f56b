/*
 * Enumerates the problem types the cleanup can detect, each with a display label, an action verb
 * and three flags that default to true. Only MIGRATION clears carte, only PEU_ECOUTES clears
 * coche, and dansLaNote is a separate rule listing four informational types.
 */
package fr.talraria.acemymusic.coeur.menage

/** Les problèmes que le ménage sait détecter. */
enum class TypeMenage(
    val libelle: String,
    val action: String,
    val coche: Boolean = true,
    val corrige: Boolean = true,
    /** Compté dans les pastilles de la carte. */
    val carte: Boolean = true,
) {
    ARTISTES("artistes en double ou « - Topic »", "Fusionner"),
    FEAT("« feat. » mal placés", "Déplacer"),
    MAJUSCULES("en MAJUSCULES", "Corriger"),
    LIBRES("titres libres de droits à nettoyer", "Nettoyer"),
    ENCODAGE("encodages cassés", "Réparer"),
    ARTISTE_ALBUM("artiste de l'album absent", "Compléter"),
    ANNEE_GENRE("année ou genre à revoir", "Compléter"),
    ANNEE_SUSPECTE("avec une année suspecte", "Retirer l'année"),
    POCHETTES("pochettes manquantes", "Ajouter"),
    DOUBLONS("doublons", "Garder les meilleurs"),
    NOMS("noms non conformes", "Ranger"),
    DUREES("durées à revoir", "Réparer"),
    /**
     * MIGRATION is the only type with carte = false, and it is also left out of dansLaNote.
     */
    MIGRATION("fichiers à réorganiser dans la bibliothèque rangée", "Réorganiser", carte = false),
    /**
     * SUSPECTS cannot be corrected, yet it still counts in dansLaNote.
     */
    SUSPECTS("fichiers suspects", "Vérifier", corrige = false),
    DEBIT_FAIBLE("débit faible", "Voir", corrige = false),
    /**
     * PEU_ECOUTES is the only type with coche = false; the semicolon ends the constants before the
     * dansLaNote member.
     */
    PEU_ECOUTES("jamais écoutés", "Voir", coche = false, corrige = false);

    /** Les types informatifs ne pèsent pas dans la note. */
    val dansLaNote: Boolean
        get() = this != POCHETTES && this != DEBIT_FAIBLE && this != PEU_ECOUTES && this != MIGRATION
}
