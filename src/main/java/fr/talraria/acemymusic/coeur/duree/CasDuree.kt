/*
 * Defines the three kinds of duration problem the app can report, each with a stable code and
 * French texts at four lengths: a title, a short form for inside a sentence, a one-line
 * explanation and a long paragraph. [de] turns a stored code back into its case.
 */
package fr.talraria.acemymusic.coeur.duree

/**
 * Cas de problème de durée, chacun repéré par un code ([de] retrouve le cas d'après son code).
 */
enum class CasDuree(
    val code: String,
    val libelle: String,
    /** Version courte du libellé, à insérer dans une phrase. */
    val court: String,
    val phrase: String,
    val detail: String,
) {
    /**
     * The sound stops before the announced duration, so the missing end cannot be recovered, only
     * downloaded again.
     */
    INCOMPLET(
        code = "incomplet",
        libelle = "Fichier incomplet",
        court = "incomplet",
        phrase = "La fin du morceau manque : le téléchargement s'est sans doute arrêté avant la fin.",
        detail = "Le fichier annonce une durée, mais le son s'arrête avant : " +
            "la dernière partie n'a jamais été enregistrée. Rien ne peut la recréer. " +
            "« Écouter la fin » fait entendre les 10 dernières secondes réellement présentes ; " +
            "« Retélécharger » ouvre NewPipe ou YouTube Music sur ce titre : le nouveau fichier " +
            "lui est rattaché tout seul, puis l'appli propose de mettre l'ancien à la corbeille.",
    ),
    /**
     * The sound is complete and only the announced duration is wrong, so a header rewrite is
     * enough.
     */
    ENTETE_FAUSSE(
        code = "entete_fausse",
        libelle = "Durée mal annoncée, le son est complet",
        court = "durée mal annoncée",
        phrase = "Le morceau est entier : seule la durée affichée est fausse, " +
            "ce qui gêne la barre de lecture et les enchaînements.",
        detail = "Le fichier ne dit pas sa vraie durée (souvent un MP3 à débit variable sans " +
            "« en-tête Xing », que les lecteurs doivent deviner d'après le début du morceau). " +
            "Le son, lui, est complet. « Réparer » réécrit seulement l'en-tête de durée, " +
            "sans réencoder : le son reste identique à l'octet près, une copie de secours est " +
            "gardée et ↶ remet le fichier d'origine. Quand le téléphone ne sait pas le faire " +
            "sans réencoder, le programme de poste le fait (ffmpeg, copie sans réencodage).",
    ),
    /**
     * Fallback when the app cannot settle between the two cases above.
     */
    A_VERIFIER(
        code = "a_verifier",
        libelle = "À vérifier",
        court = "à vérifier",
        phrase = "La durée semble étrange mais l'appli ne peut pas trancher : " +
            "écoutez la fin pour savoir si le morceau est entier.",
        detail = "Le format n'est pas lisible par l'appli trame par trame (WebM, FLAC, WAV…), " +
            "ou rien n'a pu être lu. L'écart vient de la taille du fichier comparée au débit " +
            "annoncé. Si la fin est coupée, retéléchargez le titre ; sinon, « Ignorer » le retire " +
            "de la liste.",
    ),
    /**
     * This lone semicolon ends the entry list; Kotlin requires it before the companion object can
     * follow.
     */
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive: "incomplet" gives INCOMPLET, while "INCOMPLET", an
         * unknown code or null all give null.
         */
        fun de(code: String?): CasDuree? = entries.firstOrNull { it.code == code }
    }
}
