// Stand-in, not the app's code: the small catalogue from which the stand-ins of MusicBrainz, the Cover Art Archive,
// Wikidata and Wikipédia (and the other services of stubs/) compute their answers. Every id is made up (a name-based
// UUID of the entry's key); the texts are short summaries written for it.
package stubs

import java.text.Normalizer
import java.util.UUID

/**
 * Artists, works, recordings, release groups, releases, Wikidata items and Wikipédia pages. A recording is found by
 * its id ([enregistrement]) or by artist and title ([enregistrements]); other services keep their own data (video
 * ids, fingerprints, ...) keyed by those ids.
 */
object Catalogue {
    /** A made-up MusicBrainz id: a lowercase name-based UUID of [genre] and [cle]. */
    fun id(genre: String, cle: String): String = UUID.nameUUIDFromBytes("stand-in/$genre/$cle".toByteArray()).toString()

    /** A url relation: type "wikidata", "wikipedia", "discogs", ... */
    class Lien(val type: String, val url: String)

    class Artiste(
        val cle: String, val nom: String, val triNom: String, val type: String, val pays: String,
        val liens: List<Lien> = emptyList(),
    ) {
        val id = id("artist", cle)
    }

    /** One name of an artist credit. */
    class Credit(val artiste: Artiste, val nom: String = artiste.nom, val jointure: String = "")

    /** An artist relation of a recording or a release: producer, mix, engineer, recording, mastering. */
    class Role(val type: String, val artiste: Artiste)

    class Oeuvre(
        val cle: String, val titre: String, val compositeurs: List<Artiste>, val paroliers: List<Artiste> = emptyList(),
        val liens: List<Lien> = emptyList(),
    ) {
        val id = id("work", cle)
        val roles: List<Role> get() = compositeurs.map { Role("composer", it) } + paroliers.map { Role("lyricist", it) }
    }

    class Enregistrement(
        val cle: String, val titre: String, val credits: List<Credit>, val dureeMs: Int,
        val isrcs: List<String> = emptyList(), val oeuvre: Oeuvre? = null, val roles: List<Role> = emptyList(),
        val genres: List<String> = emptyList(), val desambiguisation: String = "",
    ) {
        val id = id("recording", cle)
        val artiste: String get() = Catalogue.texte(credits)
    }

    class Groupe(
        val cle: String, val titre: String, val type: String, val credits: List<Credit>,
        val secondaires: List<String> = emptyList(), val liens: List<Lien> = emptyList(),
    ) {
        val id = id("release-group", cle)
    }

    class Label(val cle: String, val nom: String) {
        val id = id("label", cle)
    }

    class Parution(
        val cle: String, val titre: String, val groupe: Groupe, val date: String, val pays: String,
        /** the media, each a list of tracks */
        val media: List<List<Enregistrement>>,
        val credits: List<Credit> = groupe.credits, val statut: String = "Official", val label: Label? = null,
        val roles: List<Role> = emptyList(), val liens: List<Lien> = emptyList(), val format: String = "CD",
    ) {
        val id = id("release", cle)

        /** The MusicBrainz id of the track at [position] (from 1) of medium [disque] (from 1). */
        fun piste(disque: Int, position: Int): String = id("track", "$cle/$disque/$position")
    }

    /** A Wikidata item: its claims that hold a MusicBrainz id (P434 artist, P435 work) and its articles by language. */
    class Element(val qid: String, val libelle: String, val proprietes: Map<String, String>, val articles: Map<String, String>)

    class Page(val langue: String, val titre: String, val description: String, val extrait: String)

    // ---- artists ----
    val daftPunk = Artiste("daft-punk", "Daft Punk", "Daft Punk", "Group", "FR", listOf(Lien("wikidata", "https://www.wikidata.org/wiki/Q9000101")))
    val bangalter = Artiste("thomas-bangalter", "Thomas Bangalter", "Bangalter, Thomas", "Person", "FR")
    val homemChristo = Artiste("guy-manuel", "Guy-Manuel de Homem-Christo", "Homem-Christo, Guy-Manuel de", "Person", "FR")
    val bjork = Artiste("bjork", "Björk", "Björk", "Person", "IS")
    val air = Artiste("air", "Air", "Air", "Group", "FR", listOf(Lien("wikipedia", "https://fr.wikipedia.org/wiki/Air_(groupe)")))
    val justice = Artiste("justice", "Justice", "Justice", "Group", "FR")
    val artistes = listOf(daftPunk, bangalter, homemChristo, bjork, air, justice)

    // ---- works ----
    private val duo = listOf(bangalter, homemChristo)
    val oAroundTheWorld = Oeuvre("around-the-world", "Around the World", duo, liens = listOf(Lien("wikidata", "https://www.wikidata.org/wiki/Q9000201")))
    val oDaFunk = Oeuvre("da-funk", "Da Funk", duo, liens = listOf(Lien("wikidata", "https://www.wikidata.org/wiki/Q9000202")))
    val oOneMoreTime = Oeuvre("one-more-time", "One More Time", duo)
    val oRevolution909 = Oeuvre("revolution-909", "Revolution 909", duo)
    // no url relation: the app finds its item by a Wikidata search (P435)
    val oJoga = Oeuvre("joga", "Jóga", listOf(bjork), listOf(bjork))
    val oFemme = Oeuvre("la-femme-d-argent", "La femme d'argent", listOf(air), liens = listOf(Lien("wikipedia", "https://en.wikipedia.org/wiki/La_femme_d%27argent")))
    val oDance = Oeuvre("dance", "D.A.N.C.E.", listOf(justice))
    val oeuvres = listOf(oAroundTheWorld, oDaFunk, oOneMoreTime, oRevolution909, oJoga, oFemme, oDance)

    // ---- recordings ----
    private fun de(a: Artiste) = listOf(Credit(a))
    private fun produit(vararg a: Artiste) = a.map { Role("producer", it) }
    val eRevolution909 = Enregistrement("revolution-909", "Revolution 909", de(daftPunk), 326_000, listOf("FRZ039700011"), oRevolution909, produit(daftPunk))
    val eDaFunk = Enregistrement("da-funk", "Da Funk", de(daftPunk), 328_000, listOf("FRZ039700012"), oDaFunk, produit(daftPunk), listOf("house", "electronic"))
    val ePhoenix = Enregistrement("phoenix", "Phoenix", de(daftPunk), 295_000, listOf("FRZ039700013"), null, produit(daftPunk))
    val eAroundTheWorld = Enregistrement(
        "around-the-world", "Around the World", de(daftPunk), 180_000, listOf("FRZ039700014"), oAroundTheWorld,
        produit(daftPunk) + Role("mix", bangalter) + Role("mastering", homemChristo), listOf("house", "french house"),
    )
    val eOneMoreTime = Enregistrement("one-more-time", "One More Time", de(daftPunk), 320_000, listOf("FRZ030000021"), oOneMoreTime, produit(daftPunk), listOf("house"))
    val eAerodynamic = Enregistrement("aerodynamic", "Aerodynamic", de(daftPunk), 212_000, emptyList(), null, produit(daftPunk))
    val eHunter = Enregistrement("hunter", "Hunter", de(bjork), 255_000, listOf("GBZ359700031"), null, produit(bjork))
    val eJoga = Enregistrement("joga", "Jóga", de(bjork), 305_000, listOf("GBZ359700032"), oJoga, produit(bjork), listOf("electronic", "art pop"))
    val eSexyBoy = Enregistrement("sexy-boy", "Sexy Boy", de(air), 298_000, emptyList(), null, produit(air))
    val eFemme = Enregistrement("la-femme-d-argent", "La femme d'argent", de(air), 430_000, listOf("FRZ049800041"), oFemme, produit(air), listOf("downtempo"))
    val eGenesis = Enregistrement("genesis", "Genesis", de(justice), 234_000, emptyList(), null, produit(justice))
    val eDance = Enregistrement("dance", "D.A.N.C.E.", de(justice), 242_000, listOf("FRZ050700051"), oDance, produit(justice), listOf("electro"))
    val enregistrementsTous = listOf(eRevolution909, eDaFunk, ePhoenix, eAroundTheWorld, eOneMoreTime, eAerodynamic, eHunter, eJoga, eSexyBoy, eFemme, eGenesis, eDance)

    // ---- release groups and releases ----
    private val virgin = Label("virgin", "Virgin")
    private val oneLittle = Label("one-little-indian", "One Little Indian")
    private val source = Label("source", "Source")
    private val edBanger = Label("ed-banger", "Ed Banger Records")
    val gHomework = Groupe("homework", "Homework", "Album", de(daftPunk), liens = listOf(Lien("discogs", "https://www.discogs.com/master/9001")))
    val gAroundTheWorld = Groupe("around-the-world-single", "Around the World", "Single", de(daftPunk))
    val gDiscovery = Groupe("discovery", "Discovery", "Album", de(daftPunk))
    val gMusique = Groupe("musique-vol-1", "Musique, Vol. 1: 1993–2005", "Album", de(daftPunk), listOf("Compilation"))
    val gHomogenic = Groupe("homogenic", "Homogenic", "Album", de(bjork))
    val gMoonSafari = Groupe("moon-safari", "Moon Safari", "Album", de(air))
    val gCroix = Groupe("cross", "†", "Album", de(justice))
    val groupes = listOf(gHomework, gAroundTheWorld, gDiscovery, gMusique, gHomogenic, gMoonSafari, gCroix)

    val parutions = listOf(
        Parution("homework-fr", "Homework", gHomework, "1997-01-20", "FR", listOf(listOf(eRevolution909, eDaFunk, ePhoenix, eAroundTheWorld)),
            label = virgin, roles = listOf(Role("engineer", bangalter)), liens = listOf(Lien("discogs", "https://www.discogs.com/release/9101"))),
        Parution("homework-us", "Homework", gHomework, "1997-03-25", "US", listOf(listOf(eRevolution909, eDaFunk, ePhoenix, eAroundTheWorld)), label = virgin),
        Parution("around-the-world-fr", "Around the World", gAroundTheWorld, "1997-03-17", "FR", listOf(listOf(eAroundTheWorld)), label = virgin, format = "12\" Vinyl"),
        Parution("discovery-fr", "Discovery", gDiscovery, "2001-03-12", "FR", listOf(listOf(eOneMoreTime, eAerodynamic)), label = virgin),
        Parution("musique-fr", "Musique, Vol. 1: 1993–2005", gMusique, "2006-04-03", "FR", listOf(listOf(eDaFunk, eAroundTheWorld), listOf(eOneMoreTime)), label = virgin),
        Parution("homogenic-gb", "Homogenic", gHomogenic, "1997-09-22", "GB", listOf(listOf(eHunter, eJoga)), label = oneLittle),
        Parution("moon-safari-fr", "Moon Safari", gMoonSafari, "1998-01-16", "FR", listOf(listOf(eFemme, eSexyBoy)), label = source),
        Parution("cross-fr", "†", gCroix, "2007-06-11", "FR", listOf(listOf(eGenesis, eDance)), label = edBanger),
    )

    // ---- Wikidata and Wikipédia ----
    val elements = listOf(
        Element("Q9000101", "Daft Punk", mapOf("P434" to daftPunk.id), mapOf("fr" to "Daft Punk", "en" to "Daft Punk")),
        Element("Q9000102", "Björk", mapOf("P434" to bjork.id), mapOf("fr" to "Björk", "en" to "Björk")),
        Element("Q9000103", "Air", mapOf("P434" to air.id), mapOf("fr" to "Air (groupe)", "en" to "Air (French band)")),
        Element("Q9000201", "Around the World", mapOf("P435" to oAroundTheWorld.id),
            mapOf("fr" to "Around the World (chanson de Daft Punk)", "en" to "Around the World (Daft Punk song)")),
        Element("Q9000202", "Da Funk", mapOf("P435" to oDaFunk.id), mapOf("fr" to "Da Funk", "en" to "Da Funk")),
        Element("Q9000203", "Jóga", mapOf("P435" to oJoga.id), mapOf("fr" to "Jóga", "en" to "Jóga")),
    )

    val pages = listOf(
        Page("fr", "Around the World (chanson de Daft Punk)", "chanson de Daft Punk",
            "Around the World est une chanson du duo français de musique électronique Daft Punk, parue en 1997 sur " +
                "leur premier album, Homework, puis en single. Sa boucle de basse et son refrain répété font le tour " +
                "du monde des pistes de danse."),
        Page("en", "Around the World (Daft Punk song)", "song by Daft Punk",
            "\"Around the World\" is a song by the French electronic duo Daft Punk, released in 1997 on their first " +
                "album, Homework, and as a single."),
        Page("fr", "Daft Punk", "duo de musique électronique français",
            "Daft Punk est un duo français de musique électronique formé à Paris par Thomas Bangalter et " +
                "Guy-Manuel de Homem-Christo."),
        Page("en", "Daft Punk", "French electronic music duo",
            "Daft Punk were a French electronic music duo formed in Paris by Thomas Bangalter and Guy-Manuel de Homem-Christo."),
        Page("fr", "Da Funk", "chanson de Daft Punk", "Da Funk est un morceau instrumental de Daft Punk, paru en 1995 puis sur l'album Homework."),
        Page("en", "Da Funk", "instrumental by Daft Punk", "\"Da Funk\" is an instrumental by Daft Punk, first released in 1995."),
        Page("fr", "Jóga", "chanson de Björk", "Jóga est une chanson de la chanteuse islandaise Björk, parue en 1997 sur l'album Homogenic."),
        Page("en", "Jóga", "song by Björk", "\"Jóga\" is a song by the Icelandic singer Björk from her 1997 album Homogenic."),
        Page("fr", "Björk", "chanteuse islandaise", "Björk est une chanteuse, autrice et compositrice islandaise."),
        Page("en", "Björk", "Icelandic singer", "Björk is an Icelandic singer, songwriter and composer."),
        Page("fr", "Air (groupe)", "duo de musique français", "Air est un duo français de musique électronique, formé à Versailles."),
        Page("en", "Air (French band)", "French music duo", "Air is a French music duo from Versailles."),
        Page("en", "La femme d'argent", "song by Air", "\"La femme d'argent\" is the opening track of Air's 1998 album Moon Safari."),
    )

    // ---- look-ups ----
    private val parId: Map<String, Any> by lazy {
        (artistes.map { it.id to it } + oeuvres.map { it.id to it } + enregistrementsTous.map { it.id to it } +
            groupes.map { it.id to it } + parutions.map { it.id to it }).toMap()
    }

    fun artiste(id: String): Artiste? = parId[id] as? Artiste
    fun oeuvre(id: String): Oeuvre? = parId[id] as? Oeuvre
    fun enregistrement(id: String): Enregistrement? = parId[id] as? Enregistrement
    fun groupe(id: String): Groupe? = parId[id] as? Groupe
    fun parution(id: String): Parution? = parId[id] as? Parution

    /** The recordings whose credit matches [artiste] and whose title matches [titre] (null: any), by [normaliser]. */
    fun enregistrements(artiste: String?, titre: String?): List<Enregistrement> = enregistrementsTous.filter {
        (titre == null || normaliser(it.titre) == normaliser(titre)) && (artiste == null || memeArtiste(artiste, it.credits))
    }

    /**
     * Titles match only when their normalised texts are equal, and the first hit in catalogue
     * order is returned, where MusicBrainz's search also ranks close matches by score: "Dance"
     * does not find "D.A.N.C.E." (normalised to "d a n c e"), while "Joga" finds "Jóga".
     */
    fun enregistrement(artiste: String, titre: String): Enregistrement? = enregistrements(artiste, titre).firstOrNull()

    /** The releases that hold [e]. */
    fun parutionsDe(e: Enregistrement): List<Parution> = parutions.filter { p -> p.media.any { e in it } }

    fun parutionsDu(g: Groupe): List<Parution> = parutions.filter { it.groupe == g }

    fun premiereDate(e: Enregistrement): String? = parutionsDe(e).minOfOrNull { it.date }

    fun premiereDate(g: Groupe): String? = parutionsDu(g).minOfOrNull { it.date }

    /** An artist's works (as composer or lyricist) and the recordings that name it in a role. */
    fun oeuvresDe(a: Artiste): List<Pair<String, Oeuvre>> = oeuvres.flatMap { o -> o.roles.filter { it.artiste == a }.map { it.type to o } }

    fun enregistrementsDe(a: Artiste): List<Pair<String, Enregistrement>> =
        enregistrementsTous.flatMap { e -> e.roles.filter { it.artiste == a }.map { it.type to e } }

    fun element(qid: String): Element? = elements.firstOrNull { it.qid == qid }

    /**
     * Spaces and underscores count as the same, as in Wikipedia titles, but every other character
     * must match exactly, so "around the World (Daft Punk song)" gives null here, although
     * Wikipedia ignores the case of a title's first letter.
     */
    fun page(langue: String, titre: String): Page? =
        pages.firstOrNull { it.langue == langue && it.titre.replace(' ', '_') == titre.replace(' ', '_') }

    /** The credit as one text: names and join phrases. */
    fun texte(credits: List<Credit>): String = credits.joinToString("") { it.nom + it.jointure }

    /** True if [nom] is the credit, one of its names, or a part of it (after [normaliser]). */
    fun memeArtiste(nom: String, credits: List<Credit>): Boolean {
        val n = normaliser(nom)
        if (n.isEmpty()) return false
        val tout = normaliser(texte(credits))
        return tout == n || credits.any { normaliser(it.nom) == n || normaliser(it.artiste.nom) == n } || " $tout ".contains(" $n ")
    }

    /** Lower case, no accents, letters and digits only, single spaces. */
    fun normaliser(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKD).replace(Regex("\\p{M}+"), "").lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
}
