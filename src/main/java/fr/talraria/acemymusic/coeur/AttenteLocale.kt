/*
 * Picks a local track to play while waiting for a radio link. `choisir` first looks for a track
 * matching the current title that has not been discarded, and places playback at the point the
 * radio has reached. Otherwise it hands off to `autre`, which tries the playlist callback, then
 * liked tracks from `MaRadio.selection`. Tracks close to the reference tempo are preferred.
 * Randomness comes through the injected `Random`, so callers can get repeatable picks.
 */
package fr.talraria.acemymusic.coeur

import kotlin.random.Random

/** Sélection pure du morceau proposé pendant l'attente d'un lien radio. */
object AttenteLocale {
    const val MARGE_FIN_MS = 10_000L
    /**
     * Relative tolerance: with a reference of 120 BPM, tempos from 110.4 to 129.6 count as close.
     */
    const val ECART_TEMPO = 0.08

    fun choisir(
        enCours: Titre?,
        maintenantS: Long,
        morceaux: List<Morceau>,
        aimes: List<TitreAime>,
        ecartes: List<TitreEcarte>,
        analyse: (Morceau) -> AnalyseMorceau? = { null },
        bpmReference: Double? = null,
        /** Ids des pistes à ne pas proposer. */
        exclus: Set<Long> = emptySet(),
        hasard: Random = Random.Default,
        dePlaylist: (Set<Long>, Double?) -> Morceau? = { _, _ -> null },
    ): ChoixAttenteLocale? {
        val estEcarte = { morceau: Morceau ->
            ecartes.any { Correspondance.correspond(it.artiste, it.titre, morceau.artiste, morceau.titre) }
        }
        // A current title that is null or blank skips straight to the alternative sources.
        if (!enCours?.titre.isNullOrBlank()) {
            val exact = morceaux.firstOrNull { morceau ->
                Correspondance.correspond(enCours?.artiste.orEmpty(), enCours?.titre.orEmpty(), morceau.artiste, morceau.titre) &&
                    !estEcarte(morceau)
            }
            if (exact != null) {
                return ChoixAttenteLocale(
                    exact,
                    position(exact, analyse(exact), enCours?.debut, maintenantS),
                    ChoixAttenteLocale.Raison.TITRE_EN_COURS,
                )
            }
        }
        return autre(morceaux, aimes, ecartes, analyse, bpmReference, exclus, hasard, dePlaylist)
    }

    /** Source suivante de l'action « Autre » : playlist d'abord, puis « Ma Radio ». */
    fun autre(
        morceaux: List<Morceau>,
        aimes: List<TitreAime>,
        ecartes: List<TitreEcarte>,
        analyse: (Morceau) -> AnalyseMorceau? = { null },
        bpmReference: Double? = null,
        exclus: Set<Long> = emptySet(),
        hasard: Random = Random.Default,
        dePlaylist: (Set<Long>, Double?) -> Morceau? = { _, _ -> null },
    ): ChoixAttenteLocale? {
        // The playlist callback gets the exclusions and reference tempo, and its pick wins without
        // further filtering here.
        dePlaylist(exclus, bpmReference)?.let { return ChoixAttenteLocale(it, debutUtile(analyse(it)), ChoixAttenteLocale.Raison.PLAYLIST) }
        val candidats = MaRadio.selection(morceaux, aimes).aimes.filter { morceau ->
            morceau.id !in exclus && ecartes.none { Correspondance.correspond(it.artiste, it.titre, morceau.artiste, morceau.titre) }
        }.takeIf { it.isNotEmpty() } ?: return null
        bpmReference?.let { bpm ->
            val proches = candidats.filter { morceau ->
                analyse(morceau)?.bpm?.let { tempoProche(bpm, it) } == true
            }
            // If no candidate is close in tempo, this falls through to a uniform pick among all
            // candidates.
            if (proches.isNotEmpty()) proches.random(hasard).let {
                return ChoixAttenteLocale(it, debutUtile(analyse(it)), ChoixAttenteLocale.Raison.AIME_TEMPO)
            }
        }
        return candidats.random(hasard).let { ChoixAttenteLocale(it, debutUtile(analyse(it)), ChoixAttenteLocale.Raison.AIME) }
    }

    /** Tempo proche à ECART_TEMPO près, en acceptant aussi le double ou la moitié. */
    fun tempoProche(bpm: Double, cible: Double): Boolean =
        sequenceOf(cible, cible * 2.0, cible / 2.0).any { kotlin.math.abs(it - bpm) / bpm <= ECART_TEMPO }

    /**
     * Converts the analysed start from seconds to milliseconds, or 0 when unknown.
     */
    private fun debutUtile(analyse: AnalyseMorceau?) = ((analyse?.debut ?: 0.0) * 1000).toLong()

    fun position(morceau: Morceau, analyse: AnalyseMorceau?, debutTitreS: Long?, maintenantS: Long): Long {
        val debut = debutUtile(analyse)
        // An unknown or future radio start plays from the useful start.
        if (debutTitreS == null || debutTitreS > maintenantS) return debut
        val ecoule = (maintenantS - debutTitreS) * 1000
        // The end comes from the analysis, or else the file duration; non-positive means unknown.
        val fin = (analyse?.fin?.let { (it * 1000).toLong() } ?: morceau.dureeMs)
            .takeIf { it > 0 }
        // Example: start 5000, end 200000, 300 s elapsed gives 190000. The upper bound never drops
        // below the start, so a short track still yields a valid range.
        return fin?.let { ecoule.coerceIn(debut, (it - MARGE_FIN_MS).coerceAtLeast(debut)) }
            ?: ecoule.coerceAtLeast(debut)
    }

    fun libelle(morceau: Morceau): String =
        "En attente : ${listOf(morceau.artiste, morceau.titre).filter { it.isNotBlank() }.joinToString(" — ")}" +
            " (ma musique)"
}
