package fr.talraria.acemymusic.coeur

import java.time.Instant
import java.time.ZoneId

/**
 * Les « listes proposées » : deux classements construits depuis l'historique
 * des diffusions, « Vos 25 titres du mois » et « Ce que vous aimez le soir »
 * (entre 18 h et minuit).
 *
 * Seules les diffusions « écoutées » comptent ([ecoute]).
 */
object ListesProposees {

    /** Identifiant stable d'une liste — choisit son titre et son explication. */
    enum class Code(val nom: String, val explication: String) {
        MOIS("Vos 25 titres du mois", "Ce que vous avez le plus écouté ces 30 derniers jours."),
        SOIR("Ce que vous aimez le soir", "Les titres que vous écoutez le plus entre 18 h et minuit."),
    }

    /** Une liste calculée : son code, ses titres (les plus écoutés en tête) et combien d'écoutes l'ont fondée. */
    data class Proposition(val code: Code, val titres: List<TitreListe>, val ecoutes: Int) {
        val nom get() = code.nom
    }

    // Longueur commune des listes : les 25 titres les plus écoutés.
    const val TAILLE = 25

    // Nombre minimal de titres pour proposer une liste.
    const val MINIMUM = 5

    // Largeur de la fenêtre d'alimentation, en secondes : un mois.
    const val FENETRE_MOIS_S = 30L * 24 * 3600

    // Heure de début de la liste « soir » (sa borne de fin est minuit, soit l'entrée du jour suivant).
    const val SOIR_DE = 18

    // Plancher de la liste « soir » : nombre minimal d'écoutes du soir, sinon elle reste cachée.
    const val ECOUTES_SOIR_MIN = 15

    /** Durée écoutée au-delà de laquelle un passage compte comme écouté (secondes). */
    private const val ECOUTE_UTILE_S = 60.0

    /**
     * Une diffusion compte quand elle n'a pas été passée ([d.passe]) et que le
     * lecteur l'a écoutée entière ([d.entier]) ou au moins [ECOUTE_UTILE_S] secondes.
     */
    fun ecoute(d: DiffusionHistorique): Boolean =
        !d.passe && (d.entier || (d.ecoute ?: 0.0) >= ECOUTE_UTILE_S)

    /**
     * Les listes proposées depuis [diffusions], rendues par ordre d'affichage ;
     * une liste de moins de [MINIMUM] titres n'est pas rendue, et les titres dont
     * la clé figure dans [ecartes] sont laissés de côté. Le découpage en créneaux
     * se fait sur le fuseau de l'appareil ([zone]) : « le soir », c'est le soir vu
     * de chez le lecteur.
     */
    fun calculer(
        diffusions: List<DiffusionHistorique>,
        maintenant: Long,
        zone: ZoneId,
        ecartes: Set<String> = emptySet(),
    ): List<Proposition> {
        val passages = diffusions.filter {
            it.titre.isNotBlank() && ecoute(it) &&
                !ecartes.contains(CleTitre.cleAime(it.artiste, it.titre))
        }
        // Both bounds are inclusive. Diffusions dated after `maintenant` are left out.
        val mois = passages.filter { it.debut in (maintenant - FENETRE_MOIS_S)..maintenant }
        // The evening list draws on the whole history, not just the last 30 days. `hour >= 18` in
        // the device zone keeps 18:00–23:59 local time.
        val soir = passages.filter {
            Instant.ofEpochSecond(it.debut).atZone(zone).hour >= SOIR_DE
        }
        // The monthly list always comes before the evening list.
        return listOfNotNull(classer(Code.MOIS, mois), classer(Code.SOIR, soir))
            // « Ce que vous aimez le soir » reste cachée tant qu'elle n'a pas assez d'écoutes.
            .filter { it.code != Code.SOIR || it.ecoutes >= ECOUTES_SOIR_MIN }
    }

    /** Classe [l] par nombre d'écoutes (départage : le plus récent), ou `null` s'il n'y a pas assez de titres. */
    private fun classer(code: Code, l: List<DiffusionHistorique>): Proposition? {
        val groupes = l.groupBy { CleTitre.cleAime(it.artiste, it.titre) }
        val titres = groupes.values
            .sortedWith(
                compareByDescending<List<DiffusionHistorique>> { it.size }
                    .thenByDescending { g -> g.maxOf { it.debut } },
            )
            .take(TAILLE)
        // This checks distinct titles after the cut to 25, so 40 plays of three titles still gives
        // `null`.
        if (titres.size < MINIMUM) return null
        // Titles are grouped by key, so spellings may differ within a group. Artist, title and
        // album come from the most recent diffusion.
        val vers = titres.map { g ->
            g.maxBy { it.debut }.let { TitreListe(it.artiste, it.titre, it.album) }
        }
        // `ecoutes` counts every evening or monthly listen, including titles past the top 25. The
        // evening floor of 15 is checked against this count.
        return Proposition(code, vers, l.size)
    }
}
