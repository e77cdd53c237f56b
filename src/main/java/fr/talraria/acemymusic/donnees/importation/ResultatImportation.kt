package fr.talraria.acemymusic.donnees.importation

/** Bilan d'une importation : titres aimés ajoutés, déjà aimés, sans place, et listes faites. */
data class ResultatImportation(
    val aimesAjoutes: Int,
    val dejaAimes: Int,
    val sansPlace: Int,
    val listes: List<ListeFaite>,
)
