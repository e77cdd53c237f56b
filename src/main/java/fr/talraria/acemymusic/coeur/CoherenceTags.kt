package fr.talraria.acemymusic.coeur

/**
 * Garde-fous de cohérence entre les propositions de tags et le fichier, sans E/S.
 *
 * Signaux retenus :
 * - artiste cohérent ;
 * - titre cohérent ;
 * - durée cohérente avec le fichier.
 */
object CoherenceTags {
    const val SEUIL_ARTISTE = 0.8 // similarité floue entre deux artistes pour qu'on les croie identiques
    const val PLAFOND_AUTRE_ARTISTE = 50 // score maximal d'une proposition d'un autre artiste
    /** Alerte : durée très différente du fichier. */
    const val PEU_FIABLE = "Empreinte peu fiable : durée très différente du fichier."
    /** Alerte : artiste différent de celui du fichier. */
    const val AUTRE_ARTISTE = "Autre artiste que le fichier."
    /** Alerte : plusieurs artistes différents pour une même empreinte. */
    const val PLUSIEURS =
        "L'empreinte correspond à plusieurs morceaux d'artistes différents : vérifiez (la proposition qui colle au nom du fichier passe en tête)."

    /**
     * Weights sum to 1. Keys must match the signal names in coherence0, because getValue throws on
     * an unknown key.
     */
    val POIDS: Map<String, Double> = linkedMapOf("titre" to 0.4, "artiste" to 0.3, "duree" to 0.3)

    /** Compare deux artistes : exact, inclusion, ou similarité floue ≥ seuil. */
    fun memeArtiste(a: String?, b: String?): Boolean? {
        val na = ScoreTags.normaliser(a); val nb = ScoreTags.normaliser(b)
        if (na.isEmpty() || nb.isEmpty()) return null
        if (na == nb) return true
        // Inclusion counts only when both names have at least 4 characters, so a very short name
        // cannot match every name that contains it.
        if (minOf(na.length, nb.length) >= 4 && (nb.contains(na) || na.contains(nb))) return true
        // A null similarity counts as 0.0, so it never passes the threshold.
        return (ScoreTags.similarite(a, b) ?: 0.0) >= SEUIL_ARTISTE
    }

    /**
     * Vrai seulement si la requête a un artiste différent de celui du candidat (et que ce n'est pas son
     * titre). Un artiste absent chez la requête n'est pas un grief.
     */
    fun autreArtiste(requete: RequeteTags, artiste: String?): Boolean =
        memeArtiste(requete.artiste, artiste) == false && memeArtiste(requete.titre, artiste) != true

    /**
     * Cohérence du candidat avec le fichier, pondérée et normalisée à 0..1, ou `null` si rien n'est
     * comparable.
     *
     * On garde le meilleur des deux sens : artiste et titre de la requête tels quels, ou échangés. La durée
     * ne bouge pas.
     */
    fun coherence(requete: RequeteTags, titre: String?, artiste: String?, duree: Double?): Double? {
        val amont = coherence0(requete, titre, artiste, duree)
        val a = requete.artiste; val t = requete.titre
        if (a.isNullOrEmpty() || t.isNullOrEmpty()) return amont // rien à retourner
        // Swapping covers files where artist and title are reversed; on a tie the direct reading
        // is kept.
        val aval = coherence0(requete.copy(artiste = t, titre = a), titre, artiste, duree)
        return if (aval != null && (amont == null || aval > amont)) aval else amont
    }

    /** Moyenne pondérée des signaux disponibles, dans un seul sens. */
    private fun coherence0(requete: RequeteTags, titre: String?, artiste: String?, duree: Double?): Double? {
        val memeA = memeArtiste(requete.artiste, artiste)
        val sig = linkedMapOf(
            "titre" to ScoreTags.similarite(requete.titre, titre),
            // artiste reconnu comme identique : accord parfait
            "artiste" to if (memeA == true) 1.0 else ScoreTags.similarite(requete.artiste, artiste),
            "duree" to ScoreTags.accordDuree(requete.duree, duree),
        ).filterValues { it != null }
        if (sig.isEmpty()) return null
        // Only the present signals are averaged, over their own weights. Example: title 0.5 and
        // duration 1.0 without artist give (0.2 + 0.3) / 0.7 ≈ 0.71.
        return sig.entries.sumOf { POIDS.getValue(it.key) * it.value!! } / sig.keys.sumOf { POIDS.getValue(it) }
    }

    /**
     * Module [score] selon la cohérence avec le fichier (facteur de 0,4 à 1), borné à 0..100.
     */
    fun ponderer(score: Int, requete: RequeteTags, titre: String?, artiste: String?, duree: Double?): Int {
        val coh = coherence(requete, titre, artiste, duree)
        if (coh != null) {
            // Factor is 0.4 + 0.6 × coh. Example: score 80 with coh 0.5 gives 80 × 0.7 = 56. rint
            // rounds halves to even.
            return Math.rint(score * (coh * 0.6 + 0.4)).toInt().coerceIn(0, 100)
        }
        return score.coerceIn(0, 100)
    }

    /** Plafonne le score d'une proposition « autre artiste ». */
    fun plafonner(score: Int, requete: RequeteTags, artiste: String?): Int =
        if (autreArtiste(requete, artiste)) minOf(score, PLAFOND_AUTRE_ARTISTE) else score

    /** Le détail d'alerte associé à une proposition, ou `null` s'il n'y en a pas. */
    fun alerte(via: ViaTags, requete: RequeteTags, artiste: String?, duree: Double?): String? = when {
        // Checked first, so the other-artist alert wins over the duration alert.
        autreArtiste(requete, artiste) -> AUTRE_ARTISTE
        // The duration alert applies only to fingerprint proposals, and only when accordDuree
        // returns exactly 0.0.
        via == ViaTags.EMPREINTE && ScoreTags.accordDuree(requete.duree, duree) == 0.0 -> PEU_FIABLE
        else -> null
    }

    /**
     * Classe les propositions de l'empreinte : d'abord celles qui ne sont pas d'un autre artiste, puis par
     * score pondéré décroissant, puis dans l'ordre d'origine. Les propositions d'un autre artiste sont
     * retirées s'il en reste d'autres.
     */
    fun classerEmpreinte(candidats: List<EmpreinteTags>, requete: RequeteTags): List<EmpreinteTags> {
        fun p(c: EmpreinteTags) = ponderer(c.score, requete, c.titre, c.artiste, c.duree?.toDouble())
        // false sorts before true, so coherent proposals lead. The original index makes ties keep
        // input order.
        val tries = candidats.withIndex()
            .sortedWith(compareBy({ autreArtiste(requete, it.value.artiste) }, { -p(it.value) }, { it.index }))
            .map { it.value }
        val coherents = tries.filterNot { autreArtiste(requete, it.artiste) }
        // If every proposal is from another artist, all are kept rather than returning an empty
        // list.
        return if (coherents.isNotEmpty()) coherents else tries
    }

    /**
     * Alerte si les candidats de l'empreinte désignent au moins deux artistes différents.
     */
    fun alertesEmpreinte(candidats: List<EmpreinteTags>): List<String> {
        val artistes = ArrayList<String>()
        for (c in candidats) {
            val a = c.artiste ?: continue
            if (a.isEmpty()) continue
            // The first spelling seen is kept. Later names that memeArtiste calls identical do not
            // count as a new artist.
            if (artistes.none { memeArtiste(a, it) == true }) artistes.add(a)
        }
        return if (artistes.size >= 2) listOf(PLUSIEURS) else emptyList()
    }

    /** Cohérence de durée seule (secondes arrondies) : coherente/douteuse/differente, ou null sans les deux durées. */
    fun niveauDuree(duree: Double?, dureeFichier: Double?): String? {
        // A zero duration is treated as unknown, like null.
        if (duree == null || dureeFichier == null || duree == 0.0 || dureeFichier == 0.0) return null
        // Durations are rounded before subtracting. Example: 180.4 and 183.6 become 180 and 184, a
        // gap of 4, which is "douteuse".
        val ecart = Math.abs(Math.rint(duree).toLong() - Math.rint(dureeFichier).toLong())
        return when { ecart <= COHERENCE_DUREE_OK -> "coherente"; ecart <= COHERENCE_DUREE_DOUTE -> "douteuse"; else -> "differente" }
    }

    /** Libellé des durées (mm:ss · fichier mm:ss · écart Ns). */
    fun libelleDuree(duree: Double?, dureeFichier: Double?): String? {
        if (duree == null || duree == 0.0) return null
        val d = Math.rint(duree).toLong()
        if (dureeFichier == null || dureeFichier == 0.0) return mmss(d)
        val f = Math.rint(dureeFichier).toLong()
        val ecart = Math.abs(d - f)
        // Equal durations omit the gap. Gaps under a minute show as seconds, longer ones as m:ss,
        // so 75 shows as "1:15".
        return mmss(d) + " · fichier " + mmss(f) + if (ecart != 0L) {
            " · écart " + if (ecart < 60) "$ecart s" else mmss(ecart)
        } else ""
    }

    /**
     * Bounds are inclusive: a gap of 3 is coherente, 10 is douteuse, and 11 is differente.
     */
    private const val COHERENCE_DUREE_OK = 3L // un écart ≤ cette durée = cohérent avec le fichier
    private const val COHERENCE_DUREE_DOUTE = 10L // au-delà = différent

    /** Secondes au format m:ss. */
    private fun mmss(s: Long): String = "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}
