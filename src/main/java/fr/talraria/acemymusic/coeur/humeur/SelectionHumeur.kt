package fr.talraria.acemymusic.coeur.humeur

import fr.talraria.acemymusic.coeur.CibleMix
import fr.talraria.acemymusic.coeur.HumeurMix
import fr.talraria.acemymusic.coeur.PaysArtistes
import fr.talraria.acemymusic.coeur.ProfilSon
import fr.talraria.acemymusic.coeur.ProximiteMix
import fr.talraria.acemymusic.coeur.Recherche

object SelectionHumeur {

    const val MINIMUM = 30
    const val SEUIL_RIEN = 5

    /** Sous ce score d’ambiance, un titre est écarté. */
    const val SEUIL_AMBIANCE = 0.55

    private const val JOUR_S = 86_400L

    /**
     * Retient les titres de l’humeur. Tant qu’il y en a moins que [minimum], les critères
     * sont relâchés dans un ordre fixe (décennies voisines, énergie, tempo, ajouts, titres
     * aimés, oubli) ; chaque étape n’est jouée qu’une fois. Le libellé du [RetenueHumeur]
     * décrit les élargissements appliqués.
     */
    fun retenir(
        h: Humeur,
        fiches: List<FicheHumeur>,
        maintenantS: Long,
        minimum: Int = MINIMUM,
        anneeCourante: Int = SortiesRecentes.anneeDe(maintenantS),
    ): RetenueHumeur {
        // The theme is applied once, to the original criteria. No step changes the theme, so the
        // same base is reused throughout. If the theme matches nothing, no loosening can add
        // titles.
        val base = appliquerTheme(h.criteres, fiches)
        var criteres = h.criteres
        var retenus = filtrer(criteres, base, maintenantS, anneeCourante)
        val brides = mutableListOf<String>()
        // Each step loosens the criteria already loosened by the steps before it, so the changes
        // add up. A step that returns null changes nothing and adds no label. Once the minimum is
        // reached, no further step runs. Even after every step, the result can still be below the
        // minimum.
        for (etape in etapes(h)) {
            if (retenus.size >= minimum) break
            val (assoupli, libelle) = etape(criteres, fiches) ?: continue
            criteres = assoupli
            retenus = filtrer(criteres, base, maintenantS, anneeCourante)
            brides += libelle
        }
        // With two steps, for example, the label reads "élargi à toutes les énergies et au tempo
        // voisin (±15 BPM)".
        val relache = if (brides.isEmpty()) null else "élargi " + brides.joinToString(" et ")
        return RetenueHumeur(retenus, relache, minimum)
    }

    fun correspondent(
        h: Humeur,
        fiches: List<FicheHumeur>,
        maintenantS: Long,
        anneeCourante: Int = SortiesRecentes.anneeDe(maintenantS),
    ): List<FicheHumeur> = filtrer(h.criteres, appliquerTheme(h.criteres, fiches), maintenantS, anneeCourante)

    /** Ordre de relâchement des critères. */
    private fun etapes(h: Humeur): List<(CriteresHumeur, List<FicheHumeur>) -> Pair<CriteresHumeur, String>?> = buildList {
        // For the DECOMPTE and VOYAGE_DECENNIES orders, the decades are never widened.
        if (h.ordre != OrdreHumeur.DECOMPTE && h.ordre != OrdreHumeur.VOYAGE_DECENNIES) add(::decenniesVoisines)
        add(::sansEnergie)
        add(::sansTempo)
        add(::plusAncien)
        add(::sansAimes)
        add(::sansOubli)
    }

    private fun sansEnergie(c: CriteresHumeur, fiches: List<FicheHumeur>) =
        if (c.ambiance == null) null else c.copy(ambiance = null) to "à toutes les énergies"

    private fun sansTempo(c: CriteresHumeur, fiches: List<FicheHumeur>) =
        if (c.bpmMin == null && c.bpmMax == null) null
        else c.copy(bpmMin = c.bpmMin?.let { it - 15 }, bpmMax = c.bpmMax?.let { it + 15 }) to "au tempo voisin (±15 BPM)"

    private fun plusAncien(c: CriteresHumeur, fiches: List<FicheHumeur>): Pair<CriteresHumeur, String>? {
        val jours = c.ajoutesDepuisJours ?: return null
        // The window doubles only once, since each step runs once. For example, 30 becomes 60.
        // From 365 days upward, the limit is removed.
        return if (jours >= 365) c.copy(ajoutesDepuisJours = null) to "à tout ce qui a été ajouté"
        else c.copy(ajoutesDepuisJours = jours * 2) to "aux ${jours * 2} derniers jours"
    }

    private fun sansAimes(c: CriteresHumeur, fiches: List<FicheHumeur>) =
        if (!c.aimesSeulement) null else c.copy(aimesSeulement = false) to "aux titres pas encore aimés"

    private fun sansOubli(c: CriteresHumeur, fiches: List<FicheHumeur>): Pair<CriteresHumeur, String>? {
        val jours = c.nonEcoutesDepuisJours ?: return null
        // A smaller value keeps more titles because the cutoff moves closer to now. For example, 7
        // becomes 3, and 1 gives 0, which is raised to 1.
        val plutotRecemment = jours / 2
        return c.copy(nonEcoutesDepuisJours = plutotRecemment.coerceAtLeast(1)) to
            "aux titres entendus il y a plus de ${plutotRecemment.coerceAtLeast(1)} jours"
    }

    private fun decenniesVoisines(c: CriteresHumeur, fiches: List<FicheHumeur>): Pair<CriteresHumeur, String>? {
        if (c.decennies.isEmpty()) return null
        // For [1980], the neighbours are 1970 and 1990. For [1980, 1990], they are 1970 and 2000,
        // because decades already chosen are dropped.
        val voisines = c.decennies.flatMap { listOf(it - 10, it + 10) }
            .minus(c.decennies.toSet())
            .distinct().sorted()
        if (voisines.isEmpty()) return null
        val nouvelles = voisines
        return c.copy(decennies = (c.decennies + nouvelles).sorted()) to
            "aux " + nouvelles.joinToString(" et ") { nomDecennie(it) }
    }

    fun nomDecennie(d: Int): String =
        "années " + (if (d < 2000) d % 100 else d).toString()

    /**
     * Applique le **theme** des critères. Le theme est une cascade de [Palier] :
     * on retient le premier palier qui produit au moins un titre. Sans theme, on
     * renvoie tout ; en cumul, voir [themeCumule].
     */
    internal fun appliquerTheme(c: CriteresHumeur, fiches: List<FicheHumeur>): List<FicheHumeur> {
        if (c.theme.isEmpty()) return fiches
        if (c.themeCumul) return themeCumule(c, fiches)
        for (palier in c.theme) {
            val selection = fiches.filter { correspond(palier, it) }
            if (selection.isNotEmpty()) return selection
        }
        return emptyList()
    }

    /**
     * Cumul des paliers : garde l'union des titres qui correspondent à au moins
     * un palier. Avec [CriteresHumeur.themeParArtiste], retient en plus les autres
     * titres des artistes trouvés par les paliers autres que MOTS_FRANCAIS.
     */
    private fun themeCumule(c: CriteresHumeur, fiches: List<FicheHumeur>): List<FicheHumeur> {
        val theme = c.theme
        if (!c.themeParArtiste) {
            return fiches.filter { f -> theme.any { correspond(it, f) } }
        }
        // Titles matched by MOTS_FRANCAIS are still kept through theme.any below, but their
        // artists' other titles are not added.
        val paliersSante = theme.filter { it.type != TypePalier.MOTS_FRANCAIS }
        val directs = fiches.filter { f -> paliersSante.any { correspond(it, f) } }
        // The empty key is removed so that titles whose artist key is empty do not pull each other
        // in.
        val artistes = directs.map { cleArtiste(it.artiste) }.toHashSet().also { it.remove("") }
        return fiches.filter { f ->
            cleArtiste(f.artiste) in artistes || theme.any { correspond(it, f) }
        }
    }

    private fun cleArtiste(artiste: String): String = Recherche.normaliser(PaysArtistes.principal(artiste))

    internal fun correspond(p: Palier, f: FicheHumeur): Boolean = when (p.type) {
        TypePalier.GENRE -> contientGenre(f.genres, p.valeurs)
        // Termes en mots entiers consécutifs dans l'un des genres.
        TypePalier.GENRE_MOT -> genreEnMots(f.genres, p.valeurs)
        TypePalier.MOTS -> motsPresents(Recherche.normaliser(f.titre + " " + f.album), p.valeurs)
        TypePalier.LANGUE -> f.langue?.let { l -> p.valeurs.any { Recherche.normaliser(it) == Recherche.normaliser(l) } } == true
        TypePalier.PAYS -> f.pays?.let { c -> p.valeurs.any { it.equals(c, ignoreCase = true) } } == true
        TypePalier.MOTS_FRANCAIS -> MotsFrancais.aLAirFrancais(f.titre)
        TypePalier.ARTISTES -> artisteDans(f.artiste, p.valeurs)
    }

    /** Vrai si l'un des [mots] apparaît en mots entiers dans [texte]. */
    private fun motsPresents(texte: String, mots: List<String>): Boolean = sequenceEnMots(texte, mots)

    /**
     * Vrai si l'un des [termes], normalisé, apparaît **en mots entiers consécutifs
     * (délimités par des espaces)** dans [texte].
     *
     * - `jazz vocal` ↔ `"jazz vocal"` : oui.
     * - `jazz vocal` ↔ `"vocal jazz"` : **non** (mauvais ordre).
     * - bornes de mot : `jazz` n'est PAS trouvé dans `"electrojazz"`, mais l'est dans `"jazz ambiant"`.
     */
    private fun sequenceEnMots(texte: String, termes: List<String>): Boolean {
        val t = " $texte "   // sentinelles : le match ` mot ` suppose des espaces aux bornes
        return termes.any { terme ->
            val m = Recherche.normaliser(terme)
            m.isNotEmpty() && t.contains(" $m ")
        }
    }

    /** Vrai si l'un des [termes] apparaît en mots entiers dans l'un des [genres] (palier GENRE_MOT). */
    private fun genreEnMots(genres: List<String>, termes: List<String>): Boolean {
        return genres.any { sequenceEnMots(Recherche.normaliser(it), termes) }
    }

    private fun artisteDans(artiste: String, noms: List<String>): Boolean {
        val a = Recherche.normaliser(artiste)
        return noms.any { nom ->
            val m = Recherche.normaliser(nom)
            // A name with several words must appear as a sequence of whole words in the artist. A
            // single-word name must equal the whole artist or its principal key.
            if (' ' in m) " $a ".contains(" $m ")
            else a == m || cleArtiste(artiste) == m
        }
    }

    /** Vrai si l'un des [genres] contient l'un des [termes], après normalisation. */
    internal fun contientGenre(genres: List<String>, termes: List<String>): Boolean {
        val genresBas = genres.map { Recherche.normaliser(it) }
        val requis = termes.map { Recherche.normaliser(it) }
        // This is a plain substring match: "rock" is also found in "prog rock". GENRE_MOT matches
        // whole words instead.
        return genresBas.any { g -> requis.any { g.contains(it) } }
    }

    private fun filtrer(c: CriteresHumeur, base: List<FicheHumeur>, maintenantS: Long, anneeCourante: Int): List<FicheHumeur> {
        // Score d’ambiance : avec une ambiance, les titres trop éloignés du profil cible sont exclus.
        val cible = c.ambiance?.let { CibleMix.pour(it, 12.0) }
        // Aimés ou plus écoutés : seuil adaptatif (écoutes au quart haut du classement),
        // pour s’adapter à la taille réelle de la bibliothèque plutôt qu’à un nombre en dur.
        val seuilPlusEcoutes = if (c.aimesOuPlusEcoutes) seuilPlusEcoutes(base) else Int.MAX_VALUE
        return base.filter { f ->
            // Genres par sous-chaîne : « rock » retient aussi « rock français », « prog rock », …
            (c.genresInclus.isEmpty() || contientGenre(f.genres, c.genresInclus))
                && (c.genresExclus.isEmpty() || !contientGenre(f.genres, c.genresExclus))
            && (c.decennies.isEmpty() || f.decennie in c.decennies)
            && tempoAccepte(c, f.bpm)
            // Ambiance : poids minimal [SEUIL_AMBIANCE].
            && (cible == null || ProximiteMix.poids(cible, ProfilSon(f.bpm, f.attaque, f.genres)) >= SEUIL_AMBIANCE)
            // Registre : un titre à la sonie connue doit tenir dans le plafond ; sans
            // donnée, on le garde.
            && (c.sonieMaxLufs == null || f.sonieLufs == null || f.sonieLufs <= c.sonieMaxLufs)
            // Sorties récentes : jugées par SortiesRecentes.
            && SortiesRecentes.accepte(c, f, maintenantS, anneeCourante)
            && (!c.aimesSeulement || f.aime)
            && (!c.aimesOuPlusEcoutes || f.aime || (f.ecoutes > 0 && f.ecoutes >= seuilPlusEcoutes))
            && (c.nonEcoutesDepuisJours == null || f.ecoutes == 0 ||
                f.derniereEcoute == null || f.derniereEcoute < maintenantS - c.nonEcoutesDepuisJours * JOUR_S)
        }
    }

    internal fun tempoAccepte(c: CriteresHumeur, bpm: Double?): Boolean = when {
        // Sans donnée de tempo : écarté seulement si le tempo est requis.
        (c.bpmMin != null || c.bpmMax != null || c.tempoRequis) && (bpm == null || bpm <= 0) -> !c.tempoRequis
        // Tolérance d’octave quand le tempo est requis : la détection se trompe parfois
        // d’un facteur 2, on accepte donc aussi le double et la moitié.
        c.bpmMin != null || c.bpmMax != null -> {
            val b = bpm ?: return true
            // With a range of 120–130, a tempo of 62 is accepted through its double, 124, but only
            // when tempo is required.
            tempoAccepteDans(c, b) || (c.tempoRequis && (tempoAccepteDans(c, b * 2) || tempoAccepteDans(c, b / 2)))
        }
        else -> true
    }

    private fun tempoAccepteDans(c: CriteresHumeur, bpm: Double) =
        (c.bpmMin == null || bpm >= c.bpmMin) && (c.bpmMax == null || bpm <= c.bpmMax)

    /** Nombre de fiches au tempo connu. */
    fun tempoConnu(fiches: List<FicheHumeur>): Int = fiches.count { (it.bpm ?: 0.0) > 0 }

    /** Nombre d’écoutes au quart haut du classement, au moins 1. */
    private fun seuilPlusEcoutes(l: List<FicheHumeur>): Int {
        if (l.isEmpty()) return Int.MAX_VALUE
        // Quart haut du classement des écoutes : seuil adaptatif à la taille de la bibliothèque.
        val tries = l.map { it.ecoutes }.sortedDescending()
        // The threshold is the ecoutes count at index size/4 of the descending list. With 10
        // titles this is index 2, the third-highest count. The result is raised to at least 1.
        return tries[(tries.size / 4).coerceAtMost(tries.size - 1)].coerceAtLeast(1)
    }

    /** Vrai sous [SEUIL_RIEN] titres. */
    fun rienSurLeTelephone(nombre: Int): Boolean = nombre < SEUIL_RIEN
}
