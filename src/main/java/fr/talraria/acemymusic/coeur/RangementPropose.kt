package fr.talraria.acemymusic.coeur

/**
 * Faut-il PROPOSER un nouveau nom ou un nouveau dossier pour ce fichier ?
 */
object RangementPropose {

    /**
     * @param suivi le fichier est une version suivie — on ne propose jamais de toucher
     * @param lectureSeule dossier de lecture seule — même règle
     */
    fun pour(
        tags: ChampsTags,
        nom: String,
        dossier: String,
        certain: Boolean,
        suivi: Boolean,
        lectureSeule: String?,
    ): Proposition? {
        // Any non-null lectureSeule blocks the proposal, even an empty string.
        if (suivi || lectureSeule != null) return null
        if (tags.artiste.isNullOrBlank() || tags.titre.isNullOrBlank()) return null
        val dossierPropose = RangementCorrection.case(tags, certain, null)
            .takeIf { it.possible }?.dossier
            ?.takeIf { !RangementLot.dossierPropre(it).equals(RangementLot.dossierPropre(dossier), ignoreCase = true) }
        // An unchanged name is not proposed.
        val nomPropose = RenommageCorrection.nom(nom, tags, certain, true).nouveau
            ?.takeIf { it != nom }
        // If neither the folder nor the name would change, nothing is proposed.
        if (dossierPropose == null && nomPropose == null) return null
        return Proposition(nom = nomPropose, dossier = dossierPropose)
    }

    data class Proposition(val nom: String?, val dossier: String?) {
        /** Libellé « → chemin + nom » de la proposition. */
        fun libelle(nomActuel: String, dossierActuel: String): String {
            val dossier = RangementCorrection.chemin(dossier ?: dossierActuel)
            return "→ $dossier${nom ?: nomActuel}"
        }
    }
}
