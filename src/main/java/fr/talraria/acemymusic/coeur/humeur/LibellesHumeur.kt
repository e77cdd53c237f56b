/*
 * Builds the French text of the moods screen: fixed labels as constants, and pure functions that
 * put counts, names, ranks and criteria into sentences. `regle` reads a mood's criteria and adds
 * one line per criterion that is set. It relies on `theme`, `ambiance`, `tempo` and `ordre` for
 * the wording, and the order of its `add` calls is the order shown on screen.
 */
package fr.talraria.acemymusic.coeur.humeur

import fr.talraria.acemymusic.coeur.HumeurMix

/**
 * Les libellés de l'écran Humeurs. Les fonctions composent les textes qui
 * portent des chiffres ou des noms (pluriels, guillemets).
 */
object LibellesHumeur {

    const val MASQUER = "Masquer de la grille"
    const val AFFICHER = "Afficher dans la grille"
    const val DUPLIQUER = "Dupliquer pour l'ajuster"
    const val CHANGER = "Changer d'humeur"

    /**
     * Only n > 1 takes the plural, so titres(0) and titres(1) both stay singular ("0 titre", "1
     * titre").
     */
    fun titres(n: Int): String = "$n titre${if (n > 1) "s" else ""}"

    /**
     * With a rank, sousTitre("Soir", 3) gives "Mon mix · Soir · n° 3"; a null rank drops the last
     * part.
     */
    fun sousTitre(nom: String, rang: Int? = null): String =
        "Mon mix · $nom" + if (rang == null) "" else " · n° $rang"

    const val A_ECOUTER_AILLEURS = "À écouter ailleurs"

    const val RIEN_SUR_LE_TELEPHONE = "Rien sur ce téléphone · À écouter ailleurs"

    const val QUELLE_HUMEUR = "Quelle humeur ?"
    const val COMME_LA_DERNIERE_FOIS = "Comme la dernière fois"
    const val SORTIES_RECENTES = "Sorties récentes"
    const val TOUT_AFFICHER = "Tout afficher"

    fun exclu(titre: String, humeur: String): String =
        "« $titre » : plus proposé dans « $humeur »."

    fun duplique(nom: String): String =
        "« $nom » créée : ajustez-la d'un geste."

    fun supprimee(nom: String): String = "Humeur « $nom » supprimée."

    fun tempoConnu(connus: Int, total: Int): String =
        "Tempo connu pour ${titres(connus)} sur $total"

    /** Les critères de l'humeur en mots, un par ligne, l'ordre en dernier. */
    fun regle(h: Humeur): List<String> = buildList {
        val c = h.criteres
        if (c.theme.isNotEmpty()) add(theme(c.theme))
        if (c.genresInclus.isNotEmpty())
            // At most four genres are named: with six, the first four are joined and "…" is
            // appended.
            add("Genres : " + c.genresInclus.take(4).joinToString(", ") +
                if (c.genresInclus.size > 4) "…" else "")
        if (c.decennies.isNotEmpty())
            add(c.decennies.joinToString(" · ") { d ->
                SelectionHumeur.nomDecennie(d).replaceFirstChar { it.uppercase() }
            })
        c.ambiance?.let { add(ambiance(it)) }
        when {
            // Bounds take priority, with "(tempo connu)" appended when tempo is also required;
            // tempoRequis alone gives "Tempo connu".
            c.bpmMin != null || c.bpmMax != null ->
                add(tempo(c.bpmMin, c.bpmMax) + if (c.tempoRequis) " (tempo connu)" else "")
            c.tempoRequis -> add("Tempo connu")
        }
        if (c.sonieMaxLufs != null) add("Son doux")
        if (c.sortiesRecentes) add(SORTIES_RECENTES)
        c.ajoutesDepuisJours?.let { add("Ajoutés depuis $it jours") }
        if (c.aimesSeulement) add("Aimés seulement")
        if (c.aimesOuPlusEcoutes) add("Aimés et plus écoutés")
        c.nonEcoutesDepuisJours?.let { add("Pas écoutés depuis $it jours") }
        // The order line is always added, so the list is never empty and its last entry is always
        // the order.
        add(ordre(h))
    }

    fun ordre(h: Humeur): String = when (h.ordre) {
        OrdreHumeur.RAMPE_TEMPO, OrdreHumeur.ARC_ENERGIE -> {
            val base = h.ordre.libelle
            // The duration suffix applies only to these two orders: a tempo ramp over 90 minutes
            // reads "Tempo qui monte · 90 min".
            h.dureeMin?.let { "$base · ${duree(it)}" } ?: base
        }
        // A null target hour falls back to "00:00".
        OrdreHumeur.CALAGE_HORAIRE -> "Dernier titre à ${h.heureCible ?: "00:00"}"
        else -> h.ordre.libelle
    }

    /**
     * Whole hours from 60 upward read in hours: 120 gives "2 h", 90 gives "90 min", 45 gives "45
     * min".
     */
    fun duree(min: Int): String =
        if (min >= 60 && min % 60 == 0) "${min / 60} h" else "$min min"

    /**
     * `regle` calls this only when at least one bound is set; toInt truncates, so 120.7 shows as
     * 120.
     */
    fun tempo(min: Double?, max: Double?): String = when {
        min != null && max != null -> "${min.toInt()} à ${max.toInt()} BPM"
        min != null -> "Plus de ${min.toInt()} BPM"
        else -> "Moins de ${max!!.toInt()} BPM"
    }

    fun ambiance(a: HumeurMix): String = when (a) {
        HumeurMix.CALME -> "Calme"
        HumeurMix.DETENTE -> "Détente"
        HumeurMix.ENTRAINANT -> "Entraînant"
        HumeurMix.ENERGIQUE -> "Énergique"
        HumeurMix.AUTO -> "Selon l'heure"
    }

    private fun theme(paliers: List<Palier>): String {
        val tous = paliers.flatMap { it.valeurs }
        return when {
            // The "christmas" check runs first, so a theme with both that value and a language or
            // country step reads "Noël".
            tous.any { it.equals("christmas", ignoreCase = true) } -> "Thème : Noël"
            paliers.any { it.type == TypePalier.LANGUE || it.type == TypePalier.PAYS } ->
                "Thème : France"
            else -> "Thème"
        }
    }
}
