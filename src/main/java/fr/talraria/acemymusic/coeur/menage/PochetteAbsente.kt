package fr.talraria.acemymusic.coeur.menage

/**
 * POCHETTES : fichiers qui n'embarquent aucune image. Une correction n'est proposée que si
 * les tags sont écrivables et la pochette décidée ; sinon, constat seul.
 */
object PochetteAbsente : Detecteur {
    /**
     * Every file without an embedded image yields a finding, with or without a correction.
     */
    override fun detecter(fiches: List<FicheMenage>) =
        fiches.filter { !it.fiche.pochette }.map { f ->
            Constat(
                type = TypeMenage.POCHETTES,
                titre = f.fiche.identite.second.ifBlank { f.fiche.nom },
                detail = f.chemin,
                ids = listOf(f.id),
                corrections = if (f.tagsEcrivables && f.pochetteDecidee) listOf(Correction.Pochette(f.id)) else emptyList(),
            )
        }
}
