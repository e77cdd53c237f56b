package fr.talraria.acemymusic.coeur

import kotlin.math.abs
import kotlin.math.max

/**
 * Classement des candidats YouTube Music pour la fonction « Obtenir ».
 *
 * Le score de base réutilise [RechercheYouTubeMusic.score], puis s’y ajoutent un bonus piste/officiel,
 * un bonus de version, un bonus de **durée** lorsqu’une [ReferenceTitre] est connue, et des
 * **pénalités par type d’indésirable**.
 *
 * S’appuie sur [VersionTitre] (famille live / remix / instrumentale) et
 * [RechercheYouTubeMusic.artisteRessemble].
 */
object ClassementObtenir {

    // Étiquettes des pénalités.
    const val LIVE = "live"
    const val ACCELERE = "accéléré"
    const val KARAOKE = "karaoké ou reprise"
    const val CLIP = "clip"
    const val COMPILATION = "compilation"
    const val REMIX = "remix"
    const val VERSION = "autre version"
    const val DUREE = "durée très différente"

    /**
     * Une pénalité (>= 0) par détecteur d’indésirable. Les défauts « graves » sont en outre une porte
     * d’acceptation (cf. [GRAVES]) : titre live/accéléré/karaoké → jamais de sélection automatique.
     */
    val PENALITES = mapOf(
        LIVE to 0.40, REMIX to 0.30, ACCELERE to 0.50, KARAOKE to 0.50,
        CLIP to 0.15, COMPILATION to 0.15, VERSION to 0.20, DUREE to 0.0, // la durée s’évalue ailleurs
    )

    /** Défauts « graves » : leur présence empêche la sélection automatique. */
    private val GRAVES = setOf(LIVE, ACCELERE, KARAOKE)

    const val SEUIL_OUVRIR = 0.75

    private val I = RegexOption.IGNORE_CASE
    /**
     * Word boundaries keep "alive" or "delivery" from being read as live.
     */
    private val LIVE_R = Regex("\\blive\\b|\\ben direct\\b|\\ben concert\\b|\\bunplugged\\b", I)
    private val ACCELERE_R = Regex(
        "\\bsped[\\s\\p{Z}]?up\\b|\\bspeed[\\s\\p{Z}]?up\\b|\\bslowed\\b|\\bnightcore\\b|\\b8d\\b|\\breverb\\b|\\bdaycore\\b",
        I,
    )
    /**
     * "karaok" has no boundary so that it covers both karaoke and karaoké.
     */
    private val KARAOKE_R = Regex(
        "karaok|\\bcover\\b|\\btribute\\b|in the style of|made famous|originally performed|backing track|\\bpiano version\\b",
        I,
    )
    private val CLIP_R = Regex(
        "official[\\s\\p{Z}]+(music[\\s\\p{Z}]+)?video|official[\\s\\p{Z}]+clip|clip[\\s\\p{Z}]+officiel|vid[\u00e9e]o[\\s\\p{Z}]+officielle|\\bmusic[\\s\\p{Z}]+video\\b|[(\\[]clip[)\\]]|\\bmv\\b",
        I,
    )
    private val COMPILATION_R = Regex(
        "\\bhits?\\b|best[\\s\\p{Z}]+of|compilation|now[\\s\\p{Z}]+that|\\bnow[\\s\\p{Z}]+\\d|greatest|anthology|\\bcollection\\b|essentials|\\btop[\\s\\p{Z}]+\\d+|ann[\u00e9e]es[\\s\\p{Z}]+\\d0|\\b\\d0'?s\\b|various|\\bnrj\\b|fun[\\s\\p{Z}]+radio|\\bdj[\\s\\p{Z}]+mix\\b|mixtape|mixed[\\s\\p{Z}]+by|the[\\s\\p{Z}]+very[\\s\\p{Z}]+best",
        I,
    )

    /** « <artiste> - <titre> » (tiret, demi-cadratin ou cadratin). */
    private val ARTISTE_TIRET = Regex("^(.+?)[\\s\\p{Z}]+[-\u2013\u2014][\\s\\p{Z}]+(.+)$")
    private val NON_ALNUM = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Keeps three decimals: 0.83449 becomes 0.834.
     */
    private fun arrondi(x: Double): Double = Math.round(x * 1000) / 1000.0

    /** Bonus/pénalité de durée vs la lecture réelle (plus le candidat est proche, mieux c’est). */
    fun bonusDuree(ecart: Int?): Double = when {
        // Expects an absolute gap: 0–3 s gives +0.10, 4–10 s gives 0, 11–30 s gives −0.10, more
        // gives −0.30.
        ecart == null -> 0.0
        ecart <= 3 -> +0.10
        ecart <= 10 -> 0.0
        ecart <= 30 -> -0.10
        else -> -0.30
    }

    /**
     * Détecte, à partir du **titre du morceau** (le candidat est jugé en l’*absence* de ces éléments
     * dans la référence — classe live légitime gardée), les défauts du candidat.
     */
    fun defauts(c: CandidatYouTube, titreRef: String, familleRef: String?, dureeRef: Int?): List<String> {
        val a = VersionTitre.analyser(c.titre)
        val d = mutableListOf<String>()
        // A pattern counts only if it is in the candidate and not in the requested title, so a
        // requested "live" or "cover" is not penalised.
        fun dit(re: Regex, dansCandidat: String) = re.containsMatchIn(dansCandidat) && !re.containsMatchIn(titreRef)

        if ((a.famille == "live" || dit(LIVE_R, c.titre)) && familleRef != "live") d += LIVE
        if (a.famille == "remix" && familleRef != "remix") d += REMIX
        if (dit(ACCELERE_R, c.titre)) d += ACCELERE
        if (dit(KARAOKE_R, c.titre) || dit(KARAOKE_R, c.artiste) ||
            (a.famille == "instrumentale" && familleRef != "instrumentale")
        ) d += KARAOKE
        // The difference is signed: only a non-track at least 10 s longer than the reference
        // counts as a clip. Shorter ones do not.
        val pisteLongue = !c.piste && dureeRef != null && c.dureeS != null && c.dureeS - dureeRef >= 10
        if (dit(CLIP_R, c.titre) || pisteLongue) d += CLIP
        if (c.album != null && COMPILATION_R.containsMatchIn(c.album)) d += COMPILATION
        // Live, remix and instrumental have their own penalties, so they are left out here to
        // avoid charging the same difference twice.
        if (a.famille !in setOf("live", "remix", "instrumentale") &&
            familleRef !in setOf("live", "remix", "instrumentale") &&
            !VersionTitre.compatibles(a.famille, familleRef)
        ) d += VERSION
        // Its penalty is 0.0 because bonusDuree already applies −0.30 beyond 30 s. The label still
        // rules out a confirmed match.
        if (dureeRef != null && c.dureeS != null && abs(c.dureeS - dureeRef) > 30) d += DUREE
        return d
    }

    /** Clé de comparaison permissive (alphanumérique minuscule) pour rapprocher artiste et titre. */
    private fun cle(s: String) = s.lowercase().replace(NON_ALNUM, "")

    /**
     * Si le titre au format « <artiste> - <titre> » rappelle l’un des [artistes], ne garde que la
     * partie-titre ; sinon rend le titre tel quel.
     */
    fun sansArtiste(titre: String, artistes: List<String>): String {
        val m = ARTISTE_TIRET.find(titre) ?: return titre
        val partieArtiste = cle(m.groupValues[1])
        // A prefix with no letters or digits never matches an artist, since an empty key would
        // equal any punctuation-only name.
        if (partieArtiste.isEmpty()) return titre
        return if (artistes.any { it.isNotBlank() && cle(it) == partieArtiste }) m.groupValues[2] else titre
    }

    /**
     * Classe [candidats] pour artiste/titre. [ref] (issue d’une lecture) fournit famille/titre/durée de
     * référence ; à défaut, ceux-ci sont dérivés de [titre]. Trie les correspondances confirmées
     * d’abord puis par score décroissant, ne garde qu’une correspondance confirmée (la première) et
     * suggère la meilleure si elle atteint [SEUIL_OUVRIR], que son artiste ressemble et qu’elle ne
     * porte aucun défaut grave.
     */
    fun classer(
        ref: ReferenceTitre?, artiste: String, titre: String, candidats: List<CandidatYouTube>,
    ): ResultatObtenir {
        val aReq = VersionTitre.analyser(titre)
        // A family named in the requested title wins. The reading's family is used only when the
        // title names none.
        val familleRef = aReq.famille ?: ref?.famille
        val titreRef = ref?.titre ?: aReq.base
        val dureeRef = ref?.dureeS

        // Sort order: confirmed matches first, then higher score, then tracks before other kinds,
        // then shorter titles.
        val base = candidats.map { brut ->
            // Retire le préfixe « <artiste> - » du titre lorsqu’il rappelle l’un des artistes connus.
            val c = brut.copy(titre = sansArtiste(brut.titre, brut.artistes + brut.artiste + artiste))
            val aC = VersionTitre.analyser(c.titre)
            val x = RechercheYouTubeMusic.score(artiste, titreRef, c.copy(titre = aC.base))
            // The raw requested title is passed here, not titreRef, so version words typed by the
            // user exempt matching candidates.
            val defauts = defauts(c, titre, familleRef, dureeRef)
            val ecart = if (dureeRef != null && c.dureeS != null) c.dureeS - dureeRef else null
            val bonusTitre = if (c.piste) 0.05 else if (c.officiel) 0.0 else -0.05
            val bonusVersion = if (aReq.famille != null && aC.famille == aReq.famille) 0.05 else 0.0
            // Example: base score 0.80, a track (+0.05), 2 s off (+0.10), no version bonus, one
            // CLIP defect (−0.15) gives 0.80. Unknown labels cost nothing.
            val s = x + bonusTitre + bonusDuree(ecart?.let { abs(it) }) + bonusVersion - defauts.sumOf { PENALITES[it] ?: 0.0 }
            // Correspondance confirmée : version du bon morceau, sans indésirable, durée quasi égale,
            // artiste reconnu et titre ressemblant.
            val correspondance = (c.piste || c.officiel) && defauts.isEmpty() && ecart != null &&
                abs(ecart) <= 3 && RechercheYouTubeMusic.artisteRessemble(artiste, c) &&
                RechercheYouTubeMusic.ressemblance(CleTitre.normaliser(titreRef), CleTitre.normaliser(aC.base)) >= 0.85
            // The score is clamped at 0 before rounding, so heavy penalties never give a negative
            // score.
            ClasseObtenir(brut, arrondi(max(0.0, s)), defauts, ecart, correspondance)
        }.sortedWith(compareBy({ if (it.reference) 0 else 1 }, { -it.score }, { if (it.candidat.piste) 0 else 1 }, { it.candidat.titre.length }))

        // Une seule correspondance confirmée : la première ; les autres la perdent.
        val classes = base.mapIndexed { i, cc -> if (i > 0 && cc.reference) cc.copy(reference = false) else cc }

        val meilleure = classes.firstOrNull()
        // All three gates are needed. Any grave defect blocks the suggestion even when the score
        // reaches the threshold.
        val suggestion = meilleure?.takeIf {
            it.score >= SEUIL_OUVRIR && RechercheYouTubeMusic.artisteRessemble(artiste, it.candidat) &&
                it.defauts.none { d -> d in GRAVES }
        }?.candidat
        return ResultatObtenir(classes, suggestion)
    }

    /**
     * 185 seconds gives "3:05".
     */
    fun minutes(s: Int) = "%d:%02d".format(s / 60, s % 60)

    /** Libellé de durée pour la liste ; indique la durée de référence si connue. Nul si aucune durée. */
    fun libelleDuree(c: CandidatYouTube, ref: ReferenceTitre?): String? {
        val dureeC = c.dureeS
        if (dureeC != null) {
            val dureeRef = ref?.dureeS
            val rappelRef = if (dureeRef != null) " · réf. ${minutes(dureeRef)}" else ""
            return "${minutes(dureeC)}$rappelRef"
        }
        // With no candidate duration only the reference is shown; with neither duration the result
        // is null.
        return ref?.dureeS?.let { "réf. ${minutes(it)}" }
    }
}
