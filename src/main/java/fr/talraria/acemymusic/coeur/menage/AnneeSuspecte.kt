package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.AnneeOriginale
import fr.talraria.acemymusic.coeur.ChampTag
import java.time.Instant
import java.time.ZoneOffset

/**
 * Années postérieures à la date du fichier ou à aujourd'hui, dans les tags ou dans le nom.
 * `maintenantS` est l'instant présent, en secondes.
 */
class AnneeSuspecte(private val maintenantS: Long) : Detecteur {

    override fun detecter(fiches: List<FicheMenage>): List<Constat> {
        val today = Instant.ofEpochSecond(maintenantS)
            .atZone(ZoneOffset.UTC).toLocalDate()
        return fiches.mapNotNull { m ->
            val anneeMax = AnneeOriginale.anneeMax(m.fiche.modifie * 1000, today)
            val tagAnnee = m.fiche.annee?.takeIf { it > anneeMax }
            val nomAnnee = ANNEE_NOM.find(m.fiche.nom)
                ?.takeIf { it.groupValues[1].toInt() > anneeMax }
            if (tagAnnee == null && nomAnnee == null) return@mapNotNull null
            // Le tag fautif s'efface si les tags sont écrivables ; le nom perd son année
            // si le fichier peut être renommé.
            val corr = listOfNotNull(
                tagAnnee?.takeIf { m.tagsEcrivables }?.let { tags(m, mapOf(ChampTag.ANNEE to null)) },
                nomAnnee?.takeIf { m.ecrivable }?.let { trouvaille ->
                    val brut = trouvaille.range
                        .let { m.fiche.nom.removeRange(it) }
                    Correction.Nom(m.id, m.fiche.nom, m.dossier, brut, m.dossier)
                },
            )
            // By the check above, the name matched whenever the tag year is null.
            val annee = tagAnnee ?: nomAnnee!!.groupValues[1].toInt()
            Constat(
                type = TypeMenage.ANNEE_SUSPECTE,
                titre = m.fiche.titre.ifBlank { m.fiche.nom },
                detail = "année $annee postérieure à " + (if (anneeMax < today.year)
                    "la date du fichier ($anneeMax)" else "aujourd'hui") +
                    " : à retirer, puis à retrouver dans Corriger les tags",
                ids = listOf(m.id),
                corrections = corr,
            )
        }
    }

    companion object {
        // Année entre parenthèses en fin de nom, éventuellement suivie d'un numéro de copie
        // comme « (1) », juste avant l'extension.
        val ANNEE_NOM =
            Regex("""[\s\p{Z}]\(([0-9]{4})\)(?=(?:[\s\p{Z}]\([0-9]{1,3}\))?\.[A-Za-z0-9]{1,5}$)""")
    }
}
