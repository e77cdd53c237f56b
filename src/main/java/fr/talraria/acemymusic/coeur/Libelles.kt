/*
 * Collects the French interface text in one object, so other code refers to a named constant
 * rather than repeating a literal. Fixed labels are `const val` strings, which Kotlin inlines at
 * compile time wherever they are used. The functions at the end build labels that depend on a
 * count or a name. They use string templates, and a word takes its plural only when the count is
 * above one, so 0 and 1 both stay singular, as French requires. The object has no Android
 * dependency, so it can be tested on the JVM.
 */
package fr.talraria.acemymusic.coeur

/** Libellés de l'UI (en français) à un seul endroit.
 *  Sans dépendance Android (testable en JUnit). */
object Libelles {
    // Onglets
    const val RANGER = "Ranger"
    const val ASSOCIER = "Associer"
    const val OBTENIR = "Obtenir"
    /**
     * This hint repeats the ▶, « ✓ Associer » and ⋮ glyphs as its own literal, so if
     * ASSOCIER_BOUTON or the menu icon changes, this text must be edited to match.
     */
    const val AIDE_A_ASSOCIER =
        "Écoutez (▶), puis « ✓ Associer » ; ⋮ pour corriger les tags du fichier."

    // Bandeau de versions / criblage tags
    const val AUTRES_VERSIONS = "Autres versions…"
    const val TAGS_A_VERIFIER = "tags à vérifier"
    const val POCHETTE = "Pochette"
    const val TAGS = "Tags"
    const val TAGS_A_VALIDER = "Tags à valider"
    const val INFORMATIONS = "Informations"
    const val ANNULER_CORRECTION = "↶ Annuler la dernière correction"

    // Rangement
    const val MA_MUSIQUE = "Ma musique"
    const val TRANSFERT_PC = "Transfert avec le PC"
    const val EN_ATTENTE = "En attente"
    const val A_COMPLETER = "À compléter"

    // Recherche
    const val SOURCES_LIBRES = "Sources libres"
    const val LIBRE = "Libre"
    const val ORIGINE = "Origine"
    const val PAS_SUR_LE_TELEPHONE = "Pas sur le téléphone"
    const val A_OBTENIR = "À obtenir"
    const val CHEZ_MOI = "▶ Chez moi"
    const val ASSOCIER_BOUTON = "✓ Associer"
    const val OBTENIR_BOUTON = "↓ Obtenir"
    const val VALIDER_BOUTON = "✓ Valider"

    // Bibliothèque / lecteur
    const val CHANGER_DE_FICHIER = "Changer de fichier…"
    const val SUR_LE_TELEPHONE = "Sur le téléphone"
    const val A_ASSOCIER = "À associer"
    const val RECONNAITRE = "Reconnaître"
    const val RECONNAITRE_MORCEAU = "Reconnaître ce morceau"
    /**
     * One message covers both cases, a search with no match and the AudD limit being reached, so
     * the caller does not need to tell them apart.
     */
    const val PAS_RECONNU = "Pas reconnu (ou plafond AudD atteint)."
    const val SUR_LE_TELEPHONE_BADGE = "📁 Sur le téléphone"
    const val SUR_LE_TELEPHONE_COURT = "♪ sur le téléphone"
    const val TOUT_ECOUTER = "▶ Tout écouter"

    // Rubriques Obtenir
    const val CORRIGER_LES_TAGS = "Corriger les tags…"
    const val IGNORER = "Ignorer"
    const val DOSSIERS_SUIVIS = "Dossiers suivis"
    const val DOSSIERS_SUIVIS_BOUTON = "Dossiers suivis…"
    const val D_OU_VIENT = "D'où vient ce fichier ?"
    const val QUEL_TITRE_ENTENDU = "C'est quel titre entendu ?"
    const val C_EST_LIBRE = "C'est libre de droits"
    const val C_EST_COMMERCIAL = "C'est un titre commercial"
    const val TITRE_TECHNIQUE = "C'est un titre technique (jingle, raccord…)"
    const val TITRE_TECHNIQUE_MENU = "Titre technique…"
    const val CE_N_EST_PAS_LE_BON = "Ce n'est pas le bon"
    const val FICHIER_POSSIBLE = "Fichier possible"
    const val TITRES_DOUTEUX = "Titres douteux"
    const val AUTRE_FICHIER = "Autre fichier… (sélecteur d'Android)"
    const val LIBRES_DE_DROITS = "Libres de droits"
    const val MIX_OU_MORCEAU = "Mix ou morceau…"
    const val LIBRE_OU_COMMERCIAL = "Libre ou commercial…"

    // Édition (lecteur) + pochette
    const val ECOUTER_SUR_LE_TELEPHONE = "📁 Écouter (sur le téléphone)"
    const val DISSOCIER = "Dissocier"
    const val ASSOCIER_MENU = "Associer un fichier…"
    const val POCHETTE_MENU = "Pochette…"
    const val ECRITURE_DES_TAGS = "Écriture des tags"

    // États de tentative de reconnaissance
    const val AUCUN_FICHIER_A_IDENTIFIER = "Aucun fichier à identifier sur le téléphone."
    /**
     * The seven-day span is written into the sentence, so if the window used to find doubtful
     * titles changes, this text must change with it.
     */
    const val AUCUN_TITRE_DOUTEUX = "Aucun titre douteux sur les 7 derniers jours."
    const val LONG_SANS_RECONNAISSANCE =
        "Mix ou long enregistrement : pas de reconnaissance (corrigez les champs à la main)."
    const val LIBRE_SANS_RECONNAISSANCE =
        "Titre libre de droits : pas de reconnaissance d'office ; ses sources dédiées sont dans Sources."

    // Lecteur
    const val ECOUTER = "▶ Écouter"
    const val ECOUTER_PROPOSE = "▶ Écouter le fichier proposé"
    const val ASSOCIER_UN_FICHIER = "Associer un fichier du téléphone"
    const val LIER_UN_LIEN = "Lier ce lien de morceau"
    const val FICHIERS_A_IDENTIFIER = "Fichiers à identifier"
    const val IDENTIFIER_RANGER_AUTO = "Identifier et ranger automatiquement"

    // Libellés dynamiques
    fun dejaSurLeTelephone(n: Int) = "$n déjà sur le téléphone"
    /**
     * Adds a space before the question mark, as French spacing requires: "Nom" → "Nom ?".
     */
    fun artisteProbable(nom: String) = "$nom ?"
    /**
     * Example: 0 → "0 fichier", 1 → "1 fichier", 3 → "3 fichiers".
     */
    fun fichiers(n: Int) = "$n fichier${if (n > 1) "s" else ""}"
    fun reconnaitreAvec(service: String) = "Reconnaître avec $service"
    /**
     * The count is added only when it is positive: 0 → "Titres douteux", 4 → "Titres douteux (4)".
     * The base text repeats TITRES_DOUTEUX as a separate literal.
     */
    fun titresDouteux(n: Int) =
        "Titres douteux" + if (n > 0) " ($n)" else ""
    fun associerLes(n: Int) = "✓ Associer les $n"
    /**
     * Puts the same ↶ undo arrow used in ANNULER_CORRECTION in front of the given name.
     */
    fun reprendre(nom: String) = "↶ $nom"
}
