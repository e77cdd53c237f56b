package fr.talraria.acemymusic.coeur

/**
 * Listes auto-générées depuis la bibliothèque, chacune repérée par un code
 * dans son identifiant : `jamais`, `dec2000`, `bpm110-125`. Les listes
 * thématiques ont leur nom dans [ListesThematiques].
 *
 * Ces listes ne sont PAS stockées : elles se calculent depuis les données.
 *
 * Le préfixe `maradio-liste-` les distingue des autres identifiants.
 *
 * Pur : aucun accès aux données.
 */
object ListesAuto {

    /** Préfixe des identifiants d'une liste auto-générée. */
    const val PREFIXE = "maradio-liste-"

    /** Les fourchettes de tempo proposées, en BPM (borne basse, borne haute). */
    val TEMPOS: List<Pair<Int, Int>> =
        listOf(0 to 90, 90 to 110, 110 to 125, 125 to 140, 140 to 400)

    /** Est-ce l'identifiant d'une liste auto-générée ? */
    fun estListe(id: String?): Boolean = id?.let { MaRadio.normaliser(it) }?.startsWith(PREFIXE) == true

    /**
     * Le code d'une liste auto-générée, sans son préfixe ; `null` si ce n'en
     * est pas une.
     */
    fun code(id: String?): String? {
        val brut = id?.let { MaRadio.normaliser(it) } ?: return null
        // The prefix is tested on the normalised id, so the returned code comes from that
        // normalised form.
        if (!brut.startsWith(PREFIXE)) return null
        return brut.removePrefix(PREFIXE)
    }

    /**
     * Le nom lisible d'un code : `jamais`, `dec2000`, `bpm110-125`.
     *
     * Un code inconnu donne « Ma musique ».
     */
    fun nom(code: String): String {
        if (code.startsWith("theme-")) {
            // An unknown theme code falls back to the same default name as any other unknown code.
            return ListesThematiques.nom(code) ?: "Ma musique"
        }
        return when {
            code == "jamais" -> "Jamais écoutés"
            code.startsWith("dec") -> {
                val annee = code.removePrefix("dec").toIntOrNull() ?: return "Ma musique"
                // Before 2000 only the last two digits show: dec1980 gives "Années 80", dec2010
                // gives "Années 2010".
                val libelle = if (annee >= 2000) "$annee" else "$annee".takeLast(2)
                "Années $libelle"
            }
            code.startsWith("bpm") -> {
                // Codes are built from TEMPOS as bpm<low>-<high>; 400 and 0 are the open ends of
                // the last and first ranges, so they read as "more than" and "less than".
                val (bas, haut) = code.removePrefix("bpm").split('-')
                when {
                    haut == "400" -> "Plus de $bas BPM"
                    bas == "0" -> "Moins de $haut BPM"
                    else -> "$bas à $haut BPM"
                }
            }
            else -> "Ma musique"
        }
    }

    /**
     * Les listes utiles pour CETTE bibliothèque : on ne propose un tempo que
     * s'il y a des morceaux dedans, et pas de décennie pour les morceaux sans
     * année connue.
     */
    fun listes(fiches: List<FicheBiblio>): List<Liste> {
        val resultat = mutableListOf<Liste>()

        // Par décennie, de la plus ancienne à la plus récente.
        fiches.groupBy { StatsBibliotheque.decennie(it.annee) }
            .filterKeys { it != null }
            .toSortedMap(compareBy { it })
            .forEach { (decennie, morceaux) ->
                resultat += Liste("dec$decennie", nom("dec$decennie"), morceaux.map { it.id })
            }

        // Jamais écoutés.
        val jamais = fiches.filter { it.lectures == 0 }
        if (jamais.isNotEmpty()) {
            resultat += Liste("jamais", "Jamais écoutés", jamais.map { it.id })
        }

        // Par tempo, sur les fourchettes non vides.
        for ((bas, haut) in TEMPOS) {
            // The upper bound is excluded, so 110 BPM falls in 110-125, not 90-110; a track with
            // no BPM joins no tempo list.
            val dedans = fiches.filter { f -> f.bpm?.let { it >= bas && it < haut } == true }
            if (dedans.isNotEmpty()) {
                resultat += Liste("bpm$bas-$haut", nom("bpm$bas-$haut"), dedans.map { it.id })
            }
        }
        return resultat
    }

    /** Une liste prête à jouer : son code, son nom, ses morceaux. */
    data class Liste(val code: String, val nom: String, val ids: List<Long>) {
        val id: String get() = PREFIXE + code
    }
}
