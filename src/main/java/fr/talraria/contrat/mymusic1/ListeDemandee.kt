package fr.talraria.contrat.mymusic1

/**
 * Une liste que l'antenne demande à l'application d'exécuter : des [titres] dans l'ordre, avec
 * leur contexte.
 */
data class ListeDemandee(
    val contexte: Contexte,
    val titres: List<TitreDemande>,
    /** identifiant de la station, null s'il n'y en a pas */
    val station: String? = null,
    val libelle: String,
)
