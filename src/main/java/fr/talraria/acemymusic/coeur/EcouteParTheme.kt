package fr.talraria.acemymusic.coeur

/**
 * Les themes proposes par « Ecouter par theme », et leur regle de
 * decision. Une musique est retenue si n'importe quel mot-cle du theme
 * apparait dans ses genres normalises (cf. ListesThematiques).
 *
 * Dance/House, Chanson, Chill et Classique ont leur propre regle
 * (cf. [ListesThematiques]) ; les autres themes ecartent les titres longs
 * ([ListesThematiques.Infos.long]) et les genres classiques
 * (cf. [ListesThematiques.classique]).
 */
object EcouteParTheme {

    /** Un theme : son etiquette, une aide de detail et les mots de genre utilises. */
    enum class Theme(
        val code: String,
        val nom: String,
        val detail: String,
        val mots: List<String> = emptyList(),
    ) {
        /**
         * The four themes without words are decided by their own rule in dans; their mots list
         * stays empty and is never read.
         */
        DANCE_HOUSE("dance-house", "Dance / House", "dance, house, techno, eurodance, disco, electro…"),
        POP("pop", "Pop", "pop, synth-pop, électro-pop, variété…", listOf("pop", "variete")),
        ROCK(
            "rock", "Rock", "rock, indie, alternatif, punk, new wave…",
            listOf("rock", "indie", "alternative", "alternatif", "punk", "grunge", "britpop", "new wave", "shoegaze"),
        ),
        METAL("metal", "Metal", "metal, hard rock, heavy…", listOf("metal", "hard rock", "heavy", "hardcore")),
        RAP(
            "rap", "Rap / Hip-hop", "rap, hip-hop, trap, drill…",
            listOf("rap", "hip hop", "hip-hop", "hiphop", "drill", "grime"),
        ),
        RNB(
            "rnb", "R&B / Soul / Funk", "r&b, soul, funk, gospel, motown…",
            listOf("r&b", "rnb", "rhythm and blues", "soul", "funk", "gospel", "motown", "neo soul"),
        ),
        CHANSON("chanson", "Chanson française", "chanson, variété française, artistes de France…"),
        CHILL("chill", "Électro calme / Chill", "ambient, lounge, chill, downtempo, trip-hop…"),
        JAZZ("jazz", "Jazz / Blues", "jazz, blues, swing, bossa…", listOf("jazz", "blues", "swing", "bossa", "bebop", "big band")),
        REGGAE_LATINO(
            "reggae-latino", "Reggae / Latino", "reggae, ska, latino, salsa, reggaeton, afro…",
            listOf(
                "reggae", "ska", "dub", "latin", "salsa", "reggaeton", "bachata", "cumbia",
                "afro", "zouk", "kompa", "kizomba",
            ),
        ),
        FOLK("folk", "Folk / Country", "folk, country, americana, acoustique…", listOf("folk", "country", "americana", "bluegrass", "singer-songwriter")),
        BO(
            "bo", "Bandes originales", "musiques de films, séries, jeux, comédies musicales…",
            listOf("soundtrack", "score", "bande originale", "film", "musical", "video game", "jeu video"),
        ),
        CLASSIQUE(
            "classique", "Classique", "classique, baroque, symphonique, opéra…",
        ),
        ;
    }

    /** Nombre maximal de titres de la liste a jouer. */
    const val MAX = 200

    /** Nombre minimal de musiques, par defaut, pour qu'un theme soit PROPOSE. */
    const val MIN_TITRES = 3

    /** Decennie d'une fiche, ou null si son annee est inconnue. */
    fun decennie(f: FicheBiblio): Int? = (f.annee ?: f.anneeAlbum)?.let { (it / 10) * 10 }

    /**
     * Appartenance de la FICHE a un theme :
     *  - Classique et Chill suivent leur propre regle (cf. [ListesThematiques]).
     *  - Dance/House et Chanson ecartent les titres longs, puis suivent leur regle.
     *  - Les autres themes ecartent les titres longs et classiques, puis cherchent
     *    un de leurs mots dans les genres normalises.
     */
    fun dans(t: Theme, f: FicheBiblio, i: ListesThematiques.Infos): Boolean {
        // Checked before any length test, so long classical pieces still count as Classique.
        if (t == Theme.CLASSIQUE) return ListesThematiques.classique(i)
        return when (t) {
            // Chill has no length test either; only Chanson and Dance/House drop long titles.
            Theme.CHILL -> ListesThematiques.calme(i, f.bpm)
            Theme.CHANSON -> !i.long && ListesThematiques.francaise(i)
            Theme.DANCE_HOUSE -> !i.long && ListesThematiques.dansante(i, f.bpm)
            else -> {
                // Long or classical titles never fall into a word-based theme, even when one of
                // its words matches.
                if (i.long || ListesThematiques.classique(i)) {
                    return false
                }
                i.genres.any { g ->
                    val ng = ListesThematiques.normaliser(g)
                    // Substring match on the normalised genre: "rap" also catches "trap", and
                    // "rock" catches "hard rock", so one title can land in Rock and Metal at once.
                    t.mots.any { ng.contains(it) }
                }
            }
        }
    }

    /** Themes dotes d'au moins [min] musiques, avec leur compte, les PLUS GROS en tete. */
    fun proposes(
        fiches: List<FicheBiblio>,
        infos: (Long) -> ListesThematiques.Infos,
        min: Int = MIN_TITRES,
    ): List<Pair<Theme, Int>> {
        // Infos are looked up once per fiche rather than once per theme; with duplicate ids the
        // last entry wins.
        val indexe = fiches.associate { it.id to infos(it.id) }
        // sortedByDescending is stable, so themes with equal counts keep their declaration order.
        return Theme.entries
            .map { t -> t to fiches.count { f -> dans(t, f, indexe.getValue(f.id)) } }
            .filter { (_, n) -> n >= min }
            .sortedByDescending { (_, n) -> n }
    }

    /** Combien de titres n'ont AUCUN genre exploitable. */
    fun sansGenre(fiches: List<FicheBiblio>, infos: (Long) -> ListesThematiques.Infos): Int =
        fiches.count { infos(it.id).genres.isEmpty() }

    /** Les titres des [fiches] qui appartiennent au theme [t]. */
    fun titres(t: Theme, fiches: List<FicheBiblio>, infos: (Long) -> ListesThematiques.Infos): List<FicheBiblio> =
        fiches.filter { dans(t, it, infos(it.id)) }

    /** Une decennie et son nombre de titres. */
    data class Decennie(val decennie: Int?, val titres: Int) {
        /** « Années 80 » pour 1980, « Années 2000 » pour 2000, « Sans année » sans decennie. */
        val libelle: String
            get() = when {
                decennie == null -> "Sans année"
                // From 2000 the full decade is shown (2010 gives "Années 2010"); before, only the
                // last two digits (1980 gives "Années 80", 1900 gives "Années 00").
                decennie >= 2000 -> "Années $decennie"
                else -> "Années ${decennie.toString().takeLast(2)}"
            }
    }

    /** Grouper les titres d'un theme par decennie, triees (dont le « sans annee » en fin). */
    fun decennies(titres: List<FicheBiblio>): List<Decennie> =
        titres.groupingBy { decennie(it) }.eachCount()
            .map { (d, n) -> Decennie(d, n) }
            .sortedWith(compareBy(nullsLast()) { it.decennie })

    /**
     * La liste A JOUER pour les [choisies] (decennies cochees). Vide ⇒ tout le
     * theme. Melange (`melanger`), borne a [MAX].
     */
    fun aJouer(
        titres: List<FicheBiblio>,
        choisies: Set<Int?>,
        melanger: (List<Long>) -> List<Long> = { it.shuffled() },
    ): List<Long> {
        // An empty set keeps every title; a null in the set keeps the titles without a year.
        val garde = titres.filter { choisies.isEmpty() || decennie(it) in choisies }
        // Shuffled before the cap, so the 200 kept are drawn from the whole selection, not from
        // its first titles.
        return melanger(garde.map { it.id }).take(MAX)
    }

    /** Origine affichee du mix (theme + decennies cochees). */
    fun origine(t: Theme, choisies: Set<Int?>): String =
        "Thème : ${t.nom}" +
            if (choisies.isEmpty()) "" else " · " + choisies.sortedWith(nullsLast(compareBy { it })).joinToString(", ") { Decennie(it, 0).libelle }
}
