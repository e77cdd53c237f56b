package fr.talraria.acemymusic.coeur.humeur

import java.time.Year

/**
 * L'année ou la décennie lue dans le chemin d'un dossier - PURE.
 * Une année prime sur une décennie.
 */
object AnneeChemin {
    /**
     * The year must not be followed by "s", so "1990s" is left to DECENNIE. It also must not sit
     * inside a longer number.
     */
    private val ANNEE = Regex("(?<![0-9])((?:19|20)[0-9]{2})(?![0-9s])")
    private val DECENNIE = Regex("(?<![0-9])((?:19|20)[0-9]0)s(?![a-z0-9])", RegexOption.IGNORE_CASE)
    // Une plage d'années ("1998-2008", "98-08") ne date pas un dossier
    private val PLAGE = Regex("(?<![0-9])(?:19|20)[0-9]{2}\\s*[-–]\\s*(?:19|20)?[0-9]{2}(?![0-9])")

    /**
     * The default limit accepts next year's date.
     */
    fun lire(dossier: String, anneeMax: Int = Year.now().value + 1): DateChemin {
        // Les éléments du chemin, du plus proche au plus lointain
        val maillons = dossier.split('/', '\\').filter { it.isNotBlank() }.asReversed()
        // La première année valide, en ignorant les éléments qui portent une plage
        val annee = maillons.firstNotNullOfOrNull { maillon ->
            if (PLAGE.containsMatchIn(maillon)) null
            else ANNEE.find(maillon)?.groupValues?.get(1)?.toInt()?.takeIf { it in 1900..anneeMax }
        }
        // For example, 1997 gives the decade 1990.
        if (annee != null) return DateChemin(annee, (annee / 10) * 10)
        // Sinon, la première décennie valide ("1990s")
        val decennie = maillons.firstNotNullOfOrNull { maillon ->
            DECENNIE.find(maillon)?.groupValues?.get(1)?.toInt()?.takeIf { it in 1900..anneeMax }
        }
        // Decades are only read when no element gave a year. Elements holding a range are not
        // skipped here.
        return DateChemin(null, decennie)
    }
}
