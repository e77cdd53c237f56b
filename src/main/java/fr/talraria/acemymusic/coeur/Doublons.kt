package fr.talraria.acemymusic.coeur

/** Groupes de fiches que la bibliothèque considère comme le même morceau. */
object Doublons {

    data class Groupe(
        val cle: String,
        val fiches: List<FicheBiblio>,
        val garder: Long,
        val raison: String,
    ) {
        val formatsDifferents: Boolean
            get() = fiches.map { it.format.lowercase() }.distinct().size > 1
    }

    /** Écart de durée accepté entre deux fiches d'un même groupe, en ms. */
    const val ECART_MS = 3_000L

    /**
     * La clé de regroupement d'une fiche : la première de ses clés qui
     * commence par « ~ », à défaut sa première clé.
     */
    fun cle(f: FicheBiblio): String? {
        val cles = IndexFichiers.cles(f.morceau())
        // A key starting with "~" wins over any earlier key. A record with no keys gets null and
        // is left out of every group.
        return cles.find { it.startsWith("~") }
            ?: cles.firstOrNull()
    }

    /** Note de qualité d'une fiche : la plus haute désigne la version à garder. */
    fun note(f: FicheBiblio): Int {
        val format = f.format.lowercase()
        // Sans débit connu, on assume une qualité moyenne.
        var score = f.debitKbps ?: 128
        // Lossless formats get a flat 1000 whatever their bitrate. Other formats scale it: opus at
        // 128 gives 204, while mp3 at 192 stays 192.
        score = when (format) {
            "aac", "m4a", "mka" -> (score * 1.3).toInt()
            "oga", "ogg" -> (score * 1.2).toInt()
            "opus", "webm" -> (score * 1.6).toInt()
            "flac", "wav" -> 1000
            else -> score
        }
        // Une piste suspecte perd d'office face à n'importe quelle autre.
        val qualite = Qualite.codes(f)
        if (Qualite.suspect(qualite)) score -= 5000
        if (Qualite.Code.FORMAT_AUTO in qualite) score -= 40
        // Bonus si artiste et titre sont remplis.
        if (f.artiste.isNotBlank() && f.titre.isNotBlank()) score += 20
        // La pochette intégrée compte un peu.
        if (f.pochette) score += 10
        return score
    }

    /** Pourquoi garder [g] plutôt que les autres. */
    private fun raison(g: FicheBiblio, autres: List<FicheBiblio>): String {
        val motifs = mutableListOf<String>()
        val qGarde = Qualite.codes(g)
        if (autres.any { Qualite.suspect(Qualite.codes(it)) } && !Qualite.suspect(qGarde)) {
            motifs += "les autres sont suspects"
        }
        // A missing bitrate counts as 0, and only a strictly higher bitrate earns this motive.
        if ((g.debitKbps ?: 0) > (autres.maxOfOrNull { it.debitKbps ?: 0 } ?: 0)) {
            motifs += "meilleur débit"
        }
        if (autres.any { it.format.lowercase() in Qualite.FORMATS_AUTO } &&
            g.format.lowercase() !in Qualite.FORMATS_AUTO
        ) {
            motifs += "lu en voiture"
        }
        if (g.artiste.isNotBlank() && autres.any { it.artiste.isBlank() }) {
            motifs += "tags remplis"
        }
        if (g.pochette && autres.isNotEmpty() && autres.any { !it.pochette }) {
            motifs += "pochette intégrée"
        }
        return motifs.ifEmpty { listOf("qualité équivalente, le plus complet") }
            .joinToString(", ")
    }

    fun groupes(fiches: List<FicheBiblio>): List<Groupe> {
        val resultat = mutableListOf<Groupe>()
        for ((cle, groupe) in fiches.groupBy { cle(it) }) {
            // Records without a key never form a group, and neither does a key held by a single
            // record.
            if (cle == null || groupe.size < 2) continue
            // Sous-séquence par durée : on parcourt les fiches du groupe par
            // durée croissante, et on coupe à tout écart supérieur à l'écart maximal autorisé.
            var tranche = mutableListOf<FicheBiblio>()
            fun clore() {
                if (tranche.size >= 2) {
                    // The highest note wins. On a tie the smaller file wins, then the larger id.
                    val garde = tranche.maxWith(
                        compareBy<FicheBiblio> { note(it) }
                            .thenByDescending { it.taille }
                            .thenBy { it.id },
                    )
                    resultat += Groupe(cle, tranche.toList(), garde.id, raison(garde, tranche - garde))
                }
                tranche = mutableListOf()
            }
            for (f in groupe.sortedBy { it.dureeMs }) {
                // The gap is measured to the previous record, not the first, so records at 0, 2500
                // and 5000 ms stay in one slice.
                if (tranche.isNotEmpty() && f.dureeMs - tranche.last().dureeMs > ECART_MS) clore()
                tranche += f
            }
            clore()
        }
        // The sort is stable, so slices that share a key stay in ascending duration order.
        return resultat.sortedBy { it.cle }
    }
}
