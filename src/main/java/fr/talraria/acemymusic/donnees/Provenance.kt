package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.ApplicationOrigine

/**
 * D'où vient un fichier : dossier, nom, application d'origine, dates, liens, mention,
 * transfert reçu, et nom et dossier d'origine.
 */
data class Provenance(
    val dossier: String,
    val application: ApplicationOrigine?,
    val nom: String,
    val ajoute: Long?,
    val modifie: Long?,
    val liens: List<String> = emptyList(),
    val mention: String? = null,
    val transfert: RecuTransfert? = null,
    /** Nom et dossier d'avant un transfert. */
    val nomOrigine: String? = null,
    val dossierOrigine: String? = null,
) {
    /** Un fichier reçu par transfert l'indique à la place du nom de l'application d'origine. */
    val appli: String?
        get() = when {
            // A received transfer takes precedence over application: even when application is set,
            // its name is not shown. resume then ends with this fixed label, and appli is null
            // only with neither transfer nor application.
            transfert != null -> "Transfert depuis le programme de poste"
            else -> application?.nom
        }

    /** Dossier · application, en une ligne, sans doublon ni valeur absente. */
    val resume: String
        get() = listOfNotNull(dossier, appli).distinct().joinToString(" \u00b7 ")
}
