package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ComparaisonChromaprint
import fr.talraria.acemymusic.coeur.Correspondance
import fr.talraria.acemymusic.coeur.Doublons
import java.util.concurrent.CancellationException

/**
 * Doublons : un même enregistrement présent en plusieurs exemplaires. On propose de
 * garder le meilleur et de mettre les autres à la corbeille.
 *
 * Niveaux de certitude (voir [NiveauDoublon]) :
 * - copie exacte (même contenu audio ou même fichier) ;
 * - empreintes proches et durées voisines → même enregistrement ;
 * - même clé, durée nettement inférieure → extrait (version courte) ;
 * - empreintes différentes → ce n'est PAS le même enregistrement : jamais de corbeille,
 *   on ne fait que nommer les versions voisines ;
 * - sans empreinte : même clé et durée voisine, à confirmer.
 */
object DoublonsFichiers : Detecteur {

    /** Écart de durée maximal pour un doublon « à confirmer ». */
    private const val ECART_SANS_EMPREINTE_MS = 3_000L

    val MEME_CONTENU = NiveauDoublon.COPIE_EXACTE.libelle
    val MEME_EMPREINTE = NiveauDoublon.MEME_ENREGISTREMENT.libelle
    val MEME_TITRE = NiveauDoublon.A_CONFIRMER.libelle
    val AUTRE_VERSION = NiveauDoublon.AUTRE_VERSION.libelle
    val EXTRAIT = NiveauDoublon.EXTRAIT.libelle

    /**
     * Each call uses a fresh cache, so no comparison carries over.
     */
    override fun detecter(fiches: List<FicheMenage>): List<Constat> =
        detecter(fiches, CacheDoublons())

    /** Le cache garde d'une passe à l'autre les comparaisons d'empreintes déjà faites. */
    fun detecter(
        fiches: List<FicheMenage>,
        cache: CacheDoublons,
        progression: (faits: Int, total: Int) -> Unit = { _, _ -> },
        continuer: () -> Boolean = { true },
    ): List<Constat> = grouper(fiches) { l, avec -> voisinsParEmpreinte(l, avec, cache, progression, continuer) }

    fun analyser(
        fiches: List<FicheMenage>,
        cache: CacheDoublons = CacheDoublons(),
        progression: (faits: Int, total: Int) -> Unit = { _, _ -> },
        continuer: () -> Boolean = { true },
    ): AnalyseDoublons =
        AnalyseDoublons(detecter(fiches, cache, progression, continuer))

    // --- Voisinage par empreinte ---------------------------------------------------

    /** Similarité minimale de deux empreintes pour un même enregistrement. */
    private const val SCORE = 0.60
    /** Nombre de clés lues entre deux rapports de progression. */
    private const val PROGRES_SALVES = 25
    private const val DURREE_MAX_MS = 6_000L

    internal fun meme(a: IntArray, b: IntArray, decalages: IntArray): Boolean =
        ComparaisonChromaprint.atteintAux(a, b, SCORE, decalages)

    /** Index du premier élément ≥ [borne] dans un tableau trié : la plage de durées autour d'une fiche tient en une dichotomie. */
    private fun premiereDuree(durees: LongArray, borne: Long): Int {
        var bas = 0; var haut = durees.size
        while (bas < haut) {
            // ushr keeps the midpoint correct even if bas + haut overflows Int.
            val mid = (bas + haut) ushr 1
            if (durees[mid] < borne) bas = mid + 1 else haut = mid
        }
        return bas
    }

    private fun identite(f: FicheMenage): Pair<String, String>? =
        f.fiche.identite.takeIf { (art, titre) -> art.isNotBlank() && titre.isNotBlank() }

    /** Écart de durée maximal entre deux fiches dont on compare les empreintes. */
    const val ECART_EMPREINTE_MS = 6_000L

    /**
     * Deux fiches identifiées sont compatibles si leurs identités se correspondent ou si
     * leurs clés sont égales ; sans identité de part ou d'autre, rien ne s'y oppose.
     */
    fun compatibles(a: FicheMenage, b: FicheMenage): Boolean {
        // A missing identity on either side never blocks compatibility.
        val ia = identite(a) ?: return true
        val ib = identite(b) ?: return true
        return Correspondance.correspond(ia.first, ia.second, ib.first, ib.second)
            || Doublons.cle(a.fiche) == Doublons.cle(b.fiche)
    }

    fun memeContenu(a: FicheMenage, b: FicheMenage): Boolean =
        (a.cleAudio != null && a.cleAudio == b.cleAudio)
            || (a.sha256 != null && a.sha256 == b.sha256)

    /** Niveau de certitude d'une paire, ou null si ce n'est pas un doublon détectable. */
    fun niveau(a: FicheMenage, b: FicheMenage): NiveauDoublon? {
        // Contenu audio identique ou même fichier : certitude absolue.
        if (memeContenu(a, b)) return NiveauDoublon.COPIE_EXACTE
        val ea = a.empreinte
        val eb = b.empreinte
        // The gap is absolute, since the fiches come in any order.
        val ecart = Math.abs(a.fiche.dureeMs - b.fiche.dureeMs)
        // Empreintes proches, durées voisines et identités compatibles : même enregistrement.
        if (ea != null && eb != null && ecart <= ECART_EMPREINTE_MS && compatibles(a, b)) {
            val r = ComparaisonChromaprint.comparer(ea, eb)
            // A comparison that returns null counts as similarity 0.
            if ((r?.similarite ?: 0.0) >= SCORE) return NiveauDoublon.MEME_ENREGISTREMENT
        }
        // Même clé : autre version si empreintes et identités sont connues des deux côtés,
        // à confirmer s'il manque une empreinte et que les durées sont voisines.
        val ca = Doublons.cle(a.fiche) ?: return null
        if (ca != Doublons.cle(b.fiche)) return null
        return when {
            ea != null && eb != null ->
                NiveauDoublon.AUTRE_VERSION.takeIf { identite(a) != null && identite(b) != null }
            // This is reached only when at least one fingerprint is missing.
            ecart <= ECART_SANS_EMPREINTE_MS -> NiveauDoublon.A_CONFIRMER
            else -> null
        }
    }

    internal fun grouper(
        fiches: List<FicheMenage>,
        voisins: (List<FicheMenage>, List<Int>) -> Map<Int, List<Int>>,
    ): List<Constat> {
        // Fiches with zero duration and neither a hash nor an audio key are dropped, so every
        // index below refers to l and not to fiches.
        val l = fiches.filter { it.fiche.dureeMs > 0 || it.sha256 != null || it.cleAudio != null }
        val uf = Union(l.size)
        // Sortes de liens reçues par chaque fiche.
        val liens = HashMap<Int, MutableSet<String>>()
        fun lier(i: Int, j: Int, niveau: String) {
            uf.unir(i, j)
            liens.getOrPut(i) { linkedSetOf() }.add(niveau)
            liens.getOrPut(j) { linkedSetOf() }.add(niveau)
        }

        // --- Copies exactes : même clé audio ------------------------------------------
        l.indices.filter { l[it].cleAudio != null }
            .groupBy { l[it].cleAudio }
            .values.forEach { g -> g.drop(1).forEach { j -> lier(g[0], j, MEME_CONTENU) } }

        // --- Copies exactes : même SHA-256 --------------------------------------------
        l.indices.filter { l[it].sha256 != null }
            .groupBy { l[it].sha256 }
            .values.forEach { g -> g.drop(1).forEach { j -> lier(g[0], j, MEME_CONTENU) } }

        // --- Même clé de titre ---------------------------------------------------------
        // Les paires de durée proche sont retenues s'il manque une empreinte ou si
        // empreintes et identités sont connues des deux côtés. Au-delà, une version
        // courte est liée comme extrait ; sinon seule une paire pleinement identifiée
        // est retenue.
        val paires = ArrayList<Pair<Int, Int>>()
        l.indices.groupBy { Doublons.cle(l[it].fiche) }
            .forEach { (cle, g0) ->
                if (cle == null || g0.size < 2) return@forEach
                // Sorting by duration makes ecart never negative and puts the shorter fiche in a,
                // which is the argument order versionCourte receives.
                val g = g0.sortedBy { l[it].fiche.dureeMs }
                for (pi in g.indices) for (pj in pi + 1 until g.size) {
                    val i = g[pi]
                    val j = g[pj]
                    val a = l[i]; val b = l[j]
                    val ecart = b.fiche.dureeMs - a.fiche.dureeMs
                    val cibleSure = a.empreinte != null && b.empreinte != null
                        && identite(a) != null && identite(b) != null
                    val sansEmpreinte = a.empreinte == null || b.empreinte == null
                    when {
                        ecart <= ECART_SANS_EMPREINTE_MS -> if (sansEmpreinte || cibleSure) paires.add(i to j)
                        ReglesCommunes.versionCourte(a.fiche.dureeMs, b.fiche.dureeMs) -> lier(i, j, EXTRAIT)
                        cibleSure -> paires.add(i to j)
                    }
                }
            }

        // --- Même enregistrement : empreintes voisines --------------------------------
        val avecEmpreinte = l.indices.filter { l[it].empreinte != null }.sortedBy { l[it].fiche.dureeMs }
        val voisins = voisins(l, avecEmpreinte)
        val compatibilite = Compatibilite(l)

        // Les fiches identifiées ne se relient entre elles que si leurs identités sont
        // compatibles.
        val identifiees = avecEmpreinte.filter { identite(l[it]) != null }
        val nonIdentifiees = avecEmpreinte.filter { identite(l[it]) == null }

        // Skipping j < i handles each pair once, and skipping pairs that share a root avoids the
        // compatibility check.
        for (i in identifiees) for (j in voisins.getValue(i)) {
            if (j < i || identite(l[j]) == null) continue
            if (uf.racine(i) != uf.racine(j) && compatibilite.ok(i, j)) lier(i, j, MEME_EMPREINTE)
        }
        // Une fiche non identifiée rejoint ses voisines identifiées seulement quand
        // celles-ci forment un seul groupe.
        val titreMono = HashSet<Int>()
        for (i in nonIdentifiees) {
            val titres = voisins.getValue(i).filter { identite(l[it]) != null }
            // With no identified neighbour, distinct gives size 0 and nothing is linked. The fiche
            // is attached only when all identified neighbours share one root.
            if (titres.map { uf.racine(it) }.distinct().size == 1) {
                lier(i, titres.first(), MEME_EMPREINTE)
                titreMono.add(i)
            }
        }
        // Les autres fiches non identifiées se relient entre elles.
        for (i in nonIdentifiees) for (j in voisins.getValue(i)) {
            if (j < i) continue
            if (identite(l[j]) != null) continue
            if (uf.racine(i) == uf.racine(j)) continue
            // Fiches already attached to an identified group are not chained to other unidentified
            // ones, so they cannot bridge two groups.
            if (i in titreMono || j in titreMono) continue
            lier(i, j, MEME_EMPREINTE)
        }

        // --- Autres versions et doublons à confirmer ----------------------------------
        // Paires de même clé restées dans des groupes distincts : elles forment leurs
        // propres groupes, séparés des précédents.
        val ufFaibles = Union(l.size)
        val voisinsFaibles = HashMap<Int, MutableSet<String>>()
        for ((i, j) in paires) {
            if (uf.racine(i) == uf.racine(j)) continue
            val niveau = if (l[i].empreinte != null && l[j].empreinte != null) {
                AUTRE_VERSION
            } else {
                MEME_TITRE
            }
            ufFaibles.unir(i, j)
            voisinsFaibles.getOrPut(i) { linkedSetOf() }.add(niveau)
            voisinsFaibles.getOrPut(j) { linkedSetOf() }.add(niveau)
        }

        val constats = mutableListOf<Constat>()
        l.indices.groupBy { uf.racine(it) }.values.filter { it.size >= 2 }.forEach { g ->
            val niveaux = g.flatMap { liens[it].orEmpty() }.toSet()
            // Every member of a strong group of two or more received at least one link through
            // lier, so first always finds one of these three levels. The order gives their
            // priority.
            val sorte = listOf(MEME_CONTENU, MEME_EMPREINTE, EXTRAIT).first { it in niveaux }
            constats.add(constat(l, g, sorte))
        }
        voisinsFaibles.keys.groupBy { ufFaibles.racine(it) }.values.filter { it.size >= 2 }.forEach { g ->
            val niveaux = g.flatMap { voisinsFaibles[it].orEmpty() }.toSet()
            val sorte = listOf(MEME_TITRE, AUTRE_VERSION).first { it in niveaux }
            // ufFaibles groups come from map keys, so they are sorted to keep fiche order.
            constats.add(constat(l, g.sorted(), sorte))
        }
        // Groups are ordered by lowercase title, then by level order. An unknown level sorts as 0.
        return constats.sortedWith(compareBy({ it.titre.lowercase() }, { NiveauDoublon.deSorte(it.sorte)?.ordinal ?: 0 }))
    }

    /** Compatibilité d'identité entre deux fiches ; titres, artistes et clés ne sont calculés qu'une fois. */
    private class Compatibilite(private val l: List<FicheMenage>) {
        private val titres = arrayOfNulls<String>(l.size)
        private val artistes = arrayOfNulls<List<String>>(l.size)
        private val cles = arrayOfNulls<String>(l.size)
        private val clesFaites = BooleanArray(l.size)

        private fun titre(i: Int): String =
            titres[i] ?: Correspondance.titre(DoublonsFichiers.identite(l[i])!!.second).also { titres[i] = it }

        private fun artistes(i: Int): List<String> =
            artistes[i] ?: Correspondance.artistes(DoublonsFichiers.identite(l[i])!!.first).also { artistes[i] = it }

        private fun cle(i: Int): String? {
            // The separate flag is needed because a null key is a valid, cached result.
            if (!clesFaites[i]) {
                cles[i] = Doublons.cle(l[i].fiche)
                clesFaites[i] = true
            }
            return cles[i]
        }

        fun ok(i: Int, j: Int): Boolean {
            if (DoublonsFichiers.identite(l[i]) == null || DoublonsFichiers.identite(l[j]) == null) return true
            val t = titre(i)
            if (t.isNotEmpty() && t == titre(j)) {
                val ai = artistes(i)
                val aj = artistes(j)
                if (ai.isEmpty() || aj.isEmpty()) return true
                // Artists match when they are equal or when one contains the other.
                if (ai.any { x -> aj.any { y -> x == y || x.contains(y) || y.contains(x) } }) return true
            }
            return cle(i) == cle(j)
        }
    }

    private class Union(n: Int) {
        val p = IntArray(n) { it }
        fun racine(i: Int): Int {
            var x = i
            // Path halving: each visited node is pointed at its grandparent.
            while (p[x] != x) { p[x] = p[p[x]]; x = p[x] }
            return x
        }
        /**
         * There is no union by rank. The root of a becomes a child of the root of b.
         */
        fun unir(a: Int, b: Int) { p[racine(a)] = racine(b) }
    }

    // --- Contenu proche ---------------------------------------------------------------

    private fun voisinsParEmpreinte(
        l: List<FicheMenage>, avecEmpreinte: List<Int>,
        cache: CacheDoublons,
        progression: (Int, Int) -> Unit,
        continuer: () -> Boolean,
    ): Map<Int, List<Int>> {
        val cleCache = avecEmpreinte.associateWith { CacheDoublons.cle(l[it].empreinte!!, l[it].fiche.dureeMs) }
        // Une seule fiche par clé : les copies d'une même empreinte ne sont comparées qu'une fois.
        val principal = LinkedHashMap<Long, Int>()
        // avecEmpreinte is sorted by duration and putIfAbsent keeps the first fiche per key. The
        // principal values therefore stay in duration order, which the binary searches on durees
        // rely on.
        for (i in avecEmpreinte) principal.putIfAbsent(cleCache.getValue(i), i)

        cache.garder(principal.keys)
        // Nombre de fiches par clé, pour compter la progression.
        val groupes = avecEmpreinte.groupingBy { cleCache.getValue(it) }.eachCount()
        // Fiches whose key is already known from an earlier pass count as done from the start.
        var faits = avecEmpreinte.count { cache.connus.contains(cleCache.getValue(it)) }
        progression(faits, avecEmpreinte.size)
        val asLire = principal.keys.filter { it !in cache.connus }
        if (asLire.isNotEmpty()) {
            val toutes = principal.values.toList()
            // This gives the rank of a key in toutes, durees and empreintes, which all share
            // principal's order.
            val rangPrincipal = principal.keys.withIndex().associate { it.value to it.index }
            val empreintes = IndexEmpreintes(toutes.map { l[it].empreinte!! })
            // Durée (ms) au rang du tri : la fenêtre [d−6 s, d+6 s] tient en une dichotomie.
            val durees = LongArray(toutes.size) { l[toutes[it]].fiche.dureeMs }
            val largeur = DURREE_MAX_MS

            val clesATester = principal.keys.toList()

            for ((fait, cle) in asLire.withIndex()) {
                // The check runs before each key. Keys noted earlier in the pass stay noted in the
                // cache.
                if (!continuer()) throw CancellationException("doublons interrompus")
                val ia = principal.getValue(cle)
                val ea = l[ia].empreinte!!
                val da = l[ia].fiche.dureeMs
                // The window is inclusive on both ends. For da = 180000, debut is the first rank
                // at or above 174000 and fin the first at or above 186001, so a duration of
                // exactly 186000 is kept.
                val debut = premiereDuree(durees, da - largeur)
                val fin = premiereDuree(durees, da + largeur + 1)
                val connu = { rang: Int -> clesATester[rang] in cache.connus }
                val candidats = empreintes.candidatsDecalages(rangPrincipal.getValue(cle), debut, fin, connu)
                for ((rang, decalages) in candidats) {
                    val ib = toutes[rang]
                    if (meme(ea, l[ib].empreinte!!, decalages)) cache.lier(cle, cleCache.getValue(ib))
                }
                cache.noter(cle)
                // Progress counts fiches, not keys, so each read key adds the size of its group.
                faits += groupes.getValue(cle)

                // Progress is reported every 25 keys and always after the last one.
                if ((fait % PROGRES_SALVES == PROGRES_SALVES - 1) || fait == asLire.lastIndex) {
                    progression(faits, avecEmpreinte.size)
                }
            }
        }

        // Voisins de chaque fiche : ses copies (empreinte assez longue) et les fiches des
        // clés liées, à durée voisine, dans l'ordre du tri par durée.
        val parCle = avecEmpreinte.groupBy { cleCache.getValue(it) }
        val rang = avecEmpreinte.withIndex().associate { it.value to it.index }
        return avecEmpreinte.associateWith { ia ->
            val cle = cleCache.getValue(ia)
            // Copies sharing a key count as neighbours only when the fingerprint has at least 40
            // values.
            val copies = if (l[ia].empreinte!!.size >= 40) parCle.getValue(cle) else emptyList()
            (copies + cache.lies(cle).flatMap { parCle[it] ?: emptyList() })
                .filter { it != ia && Math.abs(l[it].fiche.dureeMs - l[ia].fiche.dureeMs) <= ECART_EMPREINTE_MS }
                .distinct()
                .sortedBy { rang.getValue(it) }
        }
    }

    // --- Sorties --------------------------------------------------------------------

    private fun constat(l: List<FicheMenage>, g: List<Int>, sorte: String): Constat {
        val membres = g.map { l[it] }
        // Garder le meilleur, les autres à la corbeille.
        val garde = membres[ReglesCommunes.meilleur(membres.map { ReglesCommunes.candidat(it.fiche, it.chemin) })]
        // Every fiche sharing the kept fiche's id is left out of the trash.
        val aMettre = membres.filter { it.id != garde.id }
        val (art, titre) = garde.fiche.identite
        // The label reads "titre · artiste" and falls back to the file name when both are blank.
        val libelle = listOf(titre, art).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { garde.fiche.nom }
        // The kept fiche always comes first in ids.
        val ids = listOf(garde.id) + aMettre.map { it.id }
        if (sorte == AUTRE_VERSION) {
            // Pas le même enregistrement : à nommer, jamais à mettre à la corbeille.
            return Constat(TypeMenage.DOUBLONS, libelle,
                "empreintes différentes, pas le même enregistrement : " +
                    membres.joinToString(", ") { "${it.chemin} (${mmss(it.fiche.dureeMs)})" },
                ids, emptyList(), false, sorte)
        }
        // Seules les fiches modifiables, de même contenu ou d'identité compatible, vont à la corbeille.
        val corbions = aMettre.filter { it.ecrivable && (memeContenu(it, garde) || compatibles(it, garde)) }
        return Constat(TypeMenage.DOUBLONS, libelle,
            "★ garder ${garde.chemin} · → corbeille : ${aMettre.joinToString(", ") { it.chemin }}",
            ids,
            corbions.map { Correction.Corbeille(it.id, it.fiche.nom, it.dossier, raisonCorbeille(it, garde)) },
            sorte != MEME_TITRE && aMettre.any { it.ecrivable } && corbions.all { memeContenu(it, garde) },
            sorte)
    }

    private fun mmss(ms: Long): String =
        if (ms <= 0) "—" else "%d:%02d".format(ms / 60000, ms / 1000 % 60)

    private fun raisonCorbeille(f: FicheMenage, garde: FicheMenage): String = when {
        // First match wins, so a short version is reported as such even when it shares a hash.
        ReglesCommunes.versionCourte(f.fiche.dureeMs, garde.fiche.dureeMs) -> "version courte"
        f.sha256 != null && f.sha256 == garde.sha256 && ReglesCommunes.estCopie(f.fiche.nom) ->
            "copie de ${garde.fiche.nom}"
        f.sha256 != null && f.sha256 == garde.sha256 -> "même contenu que ${garde.fiche.nom}"
        // Reached only when the hashes differ, so the match comes from the audio key.
        memeContenu(f, garde) -> "même son que ${garde.fiche.nom}, tags différents"
        (f.fiche.debitKbps ?: 0) < (garde.fiche.debitKbps ?: 0) -> "débit plus faible"
        ReglesCommunes.estCopie(f.fiche.nom) -> "copie « (1) »"
        else -> "qualité moindre"
    }
}
