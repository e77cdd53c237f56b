package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.Qualite

/**
 * Vue d'ensemble des fichiers « suspects » : tout ce que le diagnostic de qualité
 * (Qualite) juge douteux, hors durées, réuni en un endroit.
 */
object Suspects : Detecteur {
    // Les codes de durée ont leur propre constat (DUREES) : on les exclut ici
    // pour ne pas les compter deux fois.
    private val DUREES = setOf(
        Qualite.Code.TRONQUE,
        Qualite.Code.DUREE_INCOHERENTE,
        Qualite.Code.DUREE_A_VERIFIER,
    )

    override fun detecter(fiches: List<FicheMenage>): List<Constat> =
        fiches.mapNotNull { f ->
            val codes = Qualite.codes(f.fiche).filter { it.suspect && it !in DUREES }
            // Files left with only duration codes, or no suspect code, yield no constat. The first
            // code's label becomes the reason.
            if (codes.isEmpty()) null
            else Constat(
                TypeMenage.SUSPECTS,
                f.fiche.nom,
                codes.joinToString(", ") { it.libelle } + " · " + f.chemin,
                ids = listOf(f.id),
                sorte = codes.first().libelle,
            )
        }
}
