package fr.talraria.acemymusic.coeur

import java.text.Normalizer
import java.util.Locale

/**
 * Classement de la musique par thèmes, à partir du style, de l'année, de
 * l'origine (pays) et de la nature (long). Un morceau peut figurer dans plusieurs thèmes ;
 * ses {@code codeListe} sont de la forme {@code theme-<code>}. Les œuvres longues
 * ne sont classées que dans les thèmes de musique de fond.
 */
object ListesThematiques {

    /** Préfixe des codes de liste générés. */
    const val PREFIXE = "theme-"

    /** Années considérées comme « actuelles » pour la chanson française. */
    const val ANS_ACTUELLES = 5

    /** Années considérées comme « dance party des (ANS) dernières années ». */
    const val ANS_DANCE = 20

    /** Les thèmes, avec leur code (identifiant de liste) et leur nom d'affichage. */
    enum class Theme(val code: String, val nom: String) {
        /**
         * Changing a code changes its codeListe, so nom() no longer finds it under the old code.
         */
        FR_ACTUELLES("fr-actuelles", "Chansons françaises actuelles"),
        FR_70("fr-70", "Chansons françaises années 70"),
        FR_80("fr-80", "Chansons françaises années 80"),
        FR_90("fr-90", "Chansons françaises années 90"),
        DANCE_90("dance-90", "Dance party années 90"),
        DANCE_2000("dance-2000", "Dance party années 2000"),
        DANCE_20_ANS("dance-20-ans", "Dance party des 20 dernières années"),
        REVEILLON("reveillon", "Soirée de réveillon"),
        FOND("fond", "Musique de fond"),
        FOND_CLASSIQUE("fond-classique", "Musique de fond classique");

        /** Code de liste stable de ce thème. */
        val codeListe: String get() = PREFIXE + code
    }

    // ----- Référentiels genres (mots-clés, en minuscules sans accents) -----

    private val FRANCAIS = listOf(
        "chanson",
        "variete francaise",
        "french pop",
        "pop francaise",
        "rap francais",
        "french hip hop",
        "francophone",
        "nouvelle chanson",
        "yeye",
        "french rock",
        "rock francais",
        "french house",
    )
    /** Styles « dansants » (sans connotation de soirée festive). */
    private val DANSE = listOf(
        "dance",
        "house",
        "techno",
        "trance",
        "eurodance",
        "edm",
        "electro",
        "disco",
        "club",
        "eurobeat",
        "hi-nrg",
        "hi nrg",
        "big room",
        "hands up",
        "dancehall",
        "electropop",
        "garage",
        "drum and bass",
        "dubstep",
    )
    /** Styles « festifs » (boîte de nuit, soirée, réveillon). */
    private val FESTIF = listOf(
        "disco",
        "funk",
        "pop",
        "rock and roll",
        "rock'n'roll",
        "rock n roll",
        "latin",
        "salsa",
        "reggaeton",
        "variete",
        "zouk",
        "soul",
        "boogie",
        "new wave",
        "schlager",
    )
    /** Styles « calmes » (fond). */
    private val CALME = listOf(
        "ambient",
        "lounge",
        "chill",
        "downtempo",
        "trip hop",
        "trip-hop",
        "bossa",
        "easy listening",
        "new age",
        "jazz",
        "acoustic",
        "acoustique",
        "lo-fi",
        "lofi",
        "instrumental",
        "piano",
        "smooth",
        "meditation",
        "relax",
        "folk",
    )
    /**
     * Entries such as "symphon" or "impressionn" are stems and rely on substring matching.
     */
    private val CLASSIQUE = listOf(
        "classical",
        "classique",
        "baroque",
        "baroque",
        "symphon",
        "orchestr",
        "chamber",
        "chambre",
        "concerto",
        "sonata",
        "sonate",
        "renaissance",
        "early music",
        "romantic",
        "romantique",
        "impressionn",
    )
    private val OPERA = listOf("opera", "operetta", "operette")
    /**
     * The country is upper-cased before lookup, so "fr" also matches.
     */
    private val PAYS_FRANCAIS = setOf("FR")

    /** Minuscules sans accents, pour comparer les genres de façon tolérante. */
    fun normaliser(s: String): String =
        Normalizer
            .normalize(s, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .trim()

    private fun contient(
        genres: List<String>,
        mots: List<String>,
    ): Boolean {
        val g = genres.map { normaliser(it) }
        // Matching is by substring, so "pop" also matches "electropop"; an empty genre list never
        // matches.
        return g.any { genre -> mots.any { genre.contains(it) } }
    }

    // ----- Prédicats par thème (l'analyse de l'œuvre et le BPM sont déjà résolus) -----

    fun francaise(i: Infos): Boolean = i.pays?.uppercase(Locale.ROOT) in PAYS_FRANCAIS || contient(i.genres, FRANCAIS)

    /**
     * A classical match excludes the track from the dance, festive and calm themes.
     */
    fun classique(i: Infos): Boolean = contient(i.genres, CLASSIQUE)

    /**
     * Pop counts as dancing only with a known BPM between 118 and 135 inclusive.
     */
    fun dansante(
        i: Infos,
        bpm: Double?,
    ): Boolean = !classique(i) &&
        (contient(i.genres, DANSE) || (bpm != null && bpm in 118.0..135.0 && contient(i.genres, listOf("pop"))))

    /**
     * Every dancing track is also festive; a festive-only genre also needs a BPM that is unknown
     * or at least 100.
     */
    fun festive(
        i: Infos,
        bpm: Double?,
    ): Boolean = dansante(i, bpm) || (!classique(i) && contient(i.genres, FESTIF) && (bpm == null || bpm >= 100))

    /**
     * A genre that is both calm and dancing is never calm; an unknown BPM does not exclude the
     * track.
     */
    fun calme(
        i: Infos,
        bpm: Double?,
    ): Boolean = !classique(i) &&
        !contient(i.genres, DANSE) &&
        contient(i.genres, CALME) &&
        (bpm == null || bpm < 110)

    /**
     * Opera only removes tracks already matched as classical, since no opera keyword is in
     * CLASSIQUE.
     */
    fun fondClassique(i: Infos): Boolean = classique(i) && !contient(i.genres, OPERA)

    /** Vrai si l'année tombe dans [décennie, décennie+9]. */
    private fun decennie(
        a: Int?,
        d: Int,
    ): Boolean = a != null && a in d..(d + 9)

    /** Ce morceau appartient-il au thème donné ? Les œuvres longues ne sont que dans les thèmes de fond. */
    fun dans(
        t: Theme,
        f: FicheBiblio,
        i: Infos,
        annee: Int,
    ): Boolean {
        // Long works are kept out of every theme except the two background ones, before any year
        // or genre test.
        if (i.long && t != Theme.FOND && t != Theme.FOND_CLASSIQUE) return false
        // The track year wins and the album year is the fallback; with both null, no year-based
        // theme matches.
        val a = f.annee ?: f.anneeAlbum
        val bpm = f.bpm
        return when (t) {
            // With annee 2025 and ANS_ACTUELLES 5, this keeps 2021 onward.
            Theme.FR_ACTUELLES -> francaise(i) && a != null && a > annee - ANS_ACTUELLES
            Theme.FR_70 -> francaise(i) && decennie(a, 1970)
            Theme.FR_80 -> francaise(i) && decennie(a, 1980)
            Theme.FR_90 -> francaise(i) && decennie(a, 1990)
            Theme.DANCE_90 -> dansante(i, bpm) && decennie(a, 1990)
            Theme.DANCE_2000 -> dansante(i, bpm) && decennie(a, 2000)
            // With annee 2025 and ANS_DANCE 20, this keeps 2006 onward.
            Theme.DANCE_20_ANS -> dansante(i, bpm) && a != null && a > annee - ANS_DANCE
            Theme.REVEILLON -> festive(i, bpm)
            Theme.FOND -> calme(i, bpm)
            Theme.FOND_CLASSIQUE -> fondClassique(i)
        }
    }

    /** Caractéristiques d'un morceau pour classer dans les thèmes. */
    data class Infos(
        val genres: List<String> = emptyList(),
        val pays: String? = null,
        val long: Boolean = false,
    )

    /**
     * Classe les fiches en listes thématiques.
     * @param fiches fiches d'enrichissement (année, BPM)
     * @param infos fournisseur d'[Infos] pour un morceau (style, pays, longueur)
     * @param annee année courante (pour « actuelles » et « 20 dernières années »)
     * @return une [ListesAuto.Liste] par thème non vide
     */
    fun listes(
        fiches: List<FicheBiblio>,
        infos: (Long) -> Infos,
        annee: Int,
    ): List<ListesAuto.Liste> {
        /**
         * Infos are fetched once per fiche, because each fiche is tested against every theme;
         * getValue cannot fail since every fiche id is a key.
         */
        val cache = fiches.associate { it.id to infos(it.id) }
        return Theme.entries.mapNotNull { t ->
            val ids =
                fiches
                    .filter { dans(t, it, cache.getValue(it.id), annee) }
                    .map { it.id }
            // Empty themes are dropped, and the remaining lists follow Theme declaration order.
            if (ids.isEmpty()) null else ListesAuto.Liste(t.codeListe, t.nom, ids)
        }
    }

    /** Nom d'affichage d'un code de liste thématique ([Theme.codeListe]), ou null si inconnu. */
    fun nom(code: String): String? = Theme.entries.find { it.codeListe == code }?.nom
}
