package fr.talraria.acemymusic.coeur

/** Une parution d'un groupe de parutions. */
data class ParutionGroupe(
    val id: String,
    val statut: String?,
    /** Date de sortie, ou `null`. */
    val date: String?,
    /** Nombre de pistes, ou `null`. */
    val pistes: Int?,
)
