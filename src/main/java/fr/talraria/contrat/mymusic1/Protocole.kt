/*
 * Gathers the fixed strings and numbers of the mymusic-1 exchange: an intent action with its
 * extras, result codes, an export authority with permissions, path segments, XSPF values and
 * limits. As compile-time constants, they are inlined wherever they are used.
 */
package fr.talraria.contrat.mymusic1

/**
 * Constantes du contrat d'échange mymusic-1.
 */
object Protocole {
    const val ACTION_PROPOSER_LISTE = "fr.talraria.acemymusic.action.PROPOSER_LISTE"

    const val EXTRA_XSPF = "fr.talraria.acemymusic.extra.XSPF"
    const val EXTRA_ACCEPTEE = "fr.talraria.acemymusic.extra.ACCEPTEE"  // Boolean
    const val EXTRA_NOMBRE_TROUVES = "fr.talraria.acemymusic.extra.NOMBRE_TROUVES"  // Int
    const val EXTRA_MOTIF = "fr.talraria.acemymusic.extra.MOTIF"    // String, si refusée
    /**
     * Result codes for a proposal: refusal is 0 and acceptance is 1.
     */
    const val RESULTAT_REFUSEE = 0
    const val RESULTAT_ACCEPTEE = 1
    const val AUTORITE_EXPORT = "fr.talraria.aceradios.export"

    const val PERMISSION_EXPORT = "fr.talraria.aceradios.permission.EXPORTER_BIBLIOTHEQUE"

    const val PERMISSION_LISTES = "fr.talraria.acemymusic.permission.PROPOSER_LISTES"
    const val COMMANDE_PROPOSER_LISTE = "fr.talraria.acemymusic.command.PROPOSER_LISTE"
    const val SERVICE_LISTES = "fr.talraria.acemymusic.protocole.ServiceLectureListes"
    /**
     * Path segments that name the manifest, a table and a file.
     */
    const val CHEMIN_MANIFESTE = "manifeste"
    const val CHEMIN_TABLE = "table"
    const val CHEMIN_FICHIER = "fichier"

    // Espace de nom XSPF.
    const val ESPACE_XSPF = "http://xspf.org/ns/0/"
    const val TYPE_MIME_XSPF = "application/xspf+xml"
    const val TITRES_MAX = 500

    const val FONDU_MS = 1500

    const val METHODE_CONFIRMER_IMPORT = "confirmer_import"
    const val MOTIF_ARRIERE_PLAN = "arriere_plan"

    const val REL = "https://acemymusic.fr/protocole/mymusic-1/"
    /**
     * Integer revision, kept apart from the "mymusic-1" label that Manifeste checks as a string.
     */
    const val REVISION = 2
}
