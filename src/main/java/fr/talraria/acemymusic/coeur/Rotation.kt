package fr.talraria.acemymusic.coeur

import java.security.SecureRandom

/**
 * Selecteur musical equitable.
 *
 * MECANIQUE (sans poids) : curseur materialise `candidats`. Chaque piste
 * disponible par cycle ; retrait = swap-pop O(1) ; purge du pool d'artistes
 * restants pour le quota. Les pistes `cycle` sont exclues jusqu'au prochain
 * cycle, donc jamais rejouees mecaniquement.
 *
 * HYPERPARAMETRES adaptatifs :
 *   - repetition min, separation d'artiste et d'album, quota par artiste.
 *   - strategie de repli a 6 niveaux de laxisme (on rompt le positionnement
 *     sans jamais rejouer un titre durant le cycle).
 */
class Rotation(
    pistes: List<Piste>,
    val memoire: MemoireRotation = MemoireRotation(),
    cycle: Collection<String> = emptyList(),
    private val rng: SplitMix64 = SplitMix64(SecureRandom().nextLong()),
    /** Horloge injectable, en secondes. */
    private val horloge: () -> Double = { System.currentTimeMillis() / 1000.0 },
    /** Appele quand un nouveau cycle demarre ; nul = ne rien faire. */
    private val nouveauCycle: (() -> Unit)? = null,
) {
    // Counts only the resets done by tirer, not the initial cycle.
    var cycles: Int = 0
        private set

    /** Pistes deja tirees dans le cycle courant (idFichier). */
    val cycle: HashSet<String> = HashSet(cycle)
    /**
     * Cles de titres mises en attente : exclues du tirage a tous les niveaux
     * de laxisme. Alimente depuis l'exterieur.
     */
    val attente: HashSet<String> = HashSet()
    private val pistes: LinkedHashMap<String, Interne>
    private var parametres: RotationEquitable.Parametres = RotationEquitable.parametres(0, 0)
    var eligibles: Int = 0
        private set

    /** Curseur : ids non tires du cycle courant. */
    var candidats: ArrayList<String> = ArrayList()
        private set

    /** Pistes restantes par artiste dans le pool candidats courant. */
    private val restants: HashMap<String, Int> = HashMap()

    init {
        val map = LinkedHashMap<String, Interne>()
        for (p in pistes) {
            // Empty ids are skipped, and for duplicate ids the first one wins.
            if (p.id.isEmpty()) continue
            if (map.containsKey(p.id)) continue
            map[p.id] = Interne(
                piste = p,
                cleTitre = RotationEquitable.cleTitre(p.artiste, p.titre),
                cleArtiste = RotationEquitable.cleArtiste(p.artiste),
                cleAlbum = RotationEquitable.cleAlbum(p.album),
                poids = RotationEquitable.poidsSource(p.aime, p.fois),
            )
        }
        this.pistes = map
        this.eligibles = map.size
        val distincts = map.values.map { it.cleArtiste }.filter { it.isNotEmpty() }.toSet()
        this.parametres = RotationEquitable.parametres(eligibles, distincts.size)
        // Sorting gives the same cursor order for the same catalogue and seed.
        val dispo = map.keys.filter { it !in cycle }.sorted()
        recompter(dispo)
    }

    /** Remplace le catalogue sans perdre memoire ni cycle en cours. */
    fun remplacer(l: List<Piste>) {
        val map = LinkedHashMap<String, Interne>()
        for (p in l) {
            if (p.id.isEmpty()) continue
            if (map.containsKey(p.id)) continue
            map[p.id] = Interne(
                piste = p,
                cleTitre = RotationEquitable.cleTitre(p.artiste, p.titre),
                cleArtiste = RotationEquitable.cleArtiste(p.artiste),
                cleAlbum = RotationEquitable.cleAlbum(p.album),
                poids = RotationEquitable.poidsSource(p.aime, p.fois),
            )
        }
        // Ids left in cycle but missing from the new catalogue have no effect, because dispo comes
        // only from the new keys.
        pistes.clear(); pistes.putAll(map)
        eligibles = map.size
        val distincts = map.values.map { it.cleArtiste }.filter { it.isNotEmpty() }.toSet()
        parametres = RotationEquitable.parametres(eligibles, distincts.size)
        val dispo = map.keys.filter { it !in cycle }.sorted()
        recompter(dispo)
    }

    private fun recompter(c: List<String>) {
        candidats = ArrayList(c)
        restants.clear()
        for (id in c) {
            pistes.getValue(id).cleArtiste.let {
                if (it.isNotEmpty()) restants[it] = (restants[it] ?: 0) + 1
            }
        }
    }

    /**
     * Retire une piste du pool de rotation SANS la tirer mecaniquement.
     * Memoire facultative ; cycle toujours.
     */
    fun retirer(i: String, noter: Boolean = false) {
        val p = pistes[i]
        // Noting only outside the cycle avoids recording a track twice in memory.
        if (noter && p != null && i !in cycle) {
            memoire.noter(p.cleTitre, p.cleArtiste, p.cleAlbum, horloge())
        }
        cycle.add(i)
        val idx = candidats.indexOf(i)
        if (idx >= 0) prendre(idx)
    }

    fun cleDe(id: String): String? = pistes[id]?.cleTitre

    /** Poids effectif pour l'affichage et le tirage. */
    fun poids(i: String): Double {
        // Throws for an id absent from the catalogue.
        val p = pistes.getValue(i)
        // recence
        val dernier = memoire.dernier[p.cleTitre]
        val factRecence = if (dernier != null && eligibles != 0) {
            // This is the plays since the last one, as a share of the catalogue. Example: 100
            // eligibles and 30 plays ago gives 0.3, then factRecenceH = 0.475. A title never
            // played gets 1.0.
            minOf(1.0, (memoire.n - dernier.first).toDouble() / eligibles)
        } else {
            1.0
        }
        val factRecenceH = factRecence * 0.75 + 0.25
        // malus passes
        val passes = memoire.passes[p.cleTitre] ?: 0
        // The malus is capped at 3 passes, so the factor is never below 0.7.
        val factPasses = 1.0 - minOf(3, passes) * 0.1
        // malus surrepresentation
        var factSurrep = 1.0
        if (p.cleArtiste.isNotEmpty() && candidats.isNotEmpty()) {
            val r = restants[p.cleArtiste] ?: 0
            // Example: 100 candidates, 20 artists, 10 remaining for this artist gives 10*20/100 =
            // 2.0. The result is clamped to [1, 4], so artists above the average share come up
            // sooner.
            factSurrep = minOf(4.0, maxOf(1.0, r.toDouble() * restants.size / candidats.size))
        }
        return p.poids * factRecenceH * factPasses * factSurrep
    }

    /**
     * Tirage equitable : essaie les niveaux de laxisme 0 a `niveauMax`
     * (au plus 5) jusqu'a trouver un candidat conforme.
     */
    fun tirer(niveauMax: Int = 5): Tirage? {
        // An exhausted cursor starts a new cycle. Every catalogue id comes back, including those
        // taken by retirer. An empty catalogue returns null.
        if (candidats.isEmpty()) {
            if (pistes.isEmpty()) return null
            cycle.clear()
            cycles += 1
            val dispo = pistes.keys.sorted()
            recompter(dispo)
            nouveauCycle?.invoke()
        }
        val now = horloge()
        // Levels run from 0 to min(5, niveauMax). A negative niveauMax tries no level and returns
        // null.
        val nivMax = minOf(6, niveauMax + 1)
        for (niveau in 0 until nivMax) {
            val predicat = filtre(niveau, now)
            // Phase 1 : echantillonnage par rejet sur un grand pool
            if (candidats.size > 256) {
                var i = 0
                while (i < 64) {
                    val k = (rng.random() * candidats.size).toInt()
                    val p = pistes.getValue(candidats[k])
                    if (predicat(p)) {
                        // The draw u spans [0, 12), so a sampled candidate is accepted with
                        // probability poids/12, and a weight of 12 or more is always accepted. The
                        // factor 4.0 is the same as the cap on factSurrep.
                        val u = rng.random() * 3.0 * 4.0
                        val pu = poids(candidats[k])
                        if (u < pu) {
                            return donner(prendre(k), niveau, now)
                        }
                    }
                    i += 1
                }
            }
            // Phase 2 : roulette sur les conformes
            val conformes = candidats.indices.filter { k -> predicat(pistes.getValue(candidats[k])) }
            val avecPoids = conformes.map { k -> k to poids(candidats[k]) }
            if (avecPoids.isEmpty()) continue
            val total = avecPoids.sumOf { it.second }
            val r = rng.random() * total
            var acc = 0.0
            // The last conforming index is the default, so the draw still picks one if rounding
            // leaves r at or above the final sum.
            var retenu = avecPoids.last().first
            for ((k, pk) in avecPoids) {
                acc += pk
                if (r < acc) { retenu = k; break }
            }
            return donner(prendre(retenu), niveau, now)
        }
        // No level found a candidate. When even level 5 refuses every candidate left (all share the
        // title just played or are on hold), nothing can draw them, so a new cycle starts over the
        // whole catalogue, once. Otherwise the cursor and memory are left unchanged.
        if (nivMax == 6 && candidats.size < pistes.size) { candidats.clear(); return tirer(niveauMax) }
        return null
    }

    private fun <T> derniers(l: List<T>, n: Int): List<T> = l.subList(maxOf(0, l.size - n), l.size)

    /**
     * Predicat d'eligibilite au niveau de laxisme donne. Niveau 5 : filet
     * absolu (ne jamais rejouer ni le dernier titre, ni un differe). Niveau 4 :
     * ignore recence + separations, garde le filet.
     */
    private fun filtre(niveau: Int, now: Double): (Interne) -> Boolean {
        val p = parametres
        val recents = memoire.recents.toList()
        // Titles on hold are removed before taking the last title, so a held title never counts as
        // the one just played.
        val recentsHorsAttente = if (attente.isNotEmpty()) recents.filter { it.titre !in attente } else recents
        val dernier = recentsHorsAttente.lastOrNull()
        val dernierTitre = dernier?.titre
        if (niveau == 5) return { r -> r.cleTitre != dernierTitre && r.cleTitre !in attente }

        val exclus = mutableSetOf<String>()
        if (p.repetitionTitres > 0) exclus.addAll(derniers(recentsHorsAttente, p.repetitionTitres).map { it.titre })
        exclus.addAll(attente)
        // The minimum repetition delay applies only at levels 0 to 3.
        val seuilRecente: Double? = if (niveau <= 3) now - p.repetitionS else null
        // Artist separation is full at levels 0 and 1, halved at level 2, and off from level 3.
        // Album separation applies only at level 0.
        val sepArtiste = when {
            niveau <= 1 -> p.separationArtiste
            niveau == 2 -> p.separationArtiste / 2
            else -> 0
        }
        val artistesChauds: Set<String> = if (sepArtiste > 0) derniers(recents, sepArtiste).map { it.artiste }.filter { it.isNotEmpty() }.toSet() else emptySet()
        val albumsChauds: Set<String> = if (niveau == 0 && p.separationAlbum > 0) derniers(recents, p.separationAlbum).map { it.album }.filter { it.isNotEmpty() }.toSet() else emptySet()
        val mem = memoire.dernier
        return { r ->
            if (r.cleTitre in exclus || r.cleTitre == dernierTitre) false
            else {
                val lastInfo = mem[r.cleTitre]
                val passeRecence = if (seuilRecente != null && lastInfo != null && lastInfo.second > seuilRecente) false else true
                val passeArtiste = if (r.cleArtiste.isNotEmpty() && artistesChauds.contains(r.cleArtiste)) false else true
                val passeAlbum = if (r.cleAlbum.isNotEmpty() && albumsChauds.contains(r.cleAlbum)) false else true
                passeRecence && passeArtiste && passeAlbum
            }
        }
    }

    /**
     * Retire un candidat du curseur (swap-pop O(1)) et purge le pool d'artistes
     * restants ; a lui seul garantit la non-repetition dans un cycle.
     */
    private fun prendre(k: Int): String {
        val idChoisi = candidats[k]
        // Swap-pop reorders the cursor, so indices computed earlier are invalid after this call.
        candidats[k] = candidats[candidats.size - 1]
        candidats.removeAt(candidats.size - 1)
        val artiste = pistes.getValue(idChoisi).cleArtiste
        if (artiste.isNotEmpty()) {
            val c = (restants[artiste] ?: 0) - 1
            if (c <= 0) restants.remove(artiste) else restants[artiste] = c
        }
        return idChoisi
    }

    private fun donner(idFichier: String, niveau: Int, now: Double): Tirage {
        val p = pistes.getValue(idFichier)
        cycle.add(idFichier)
        memoire.noter(p.cleTitre, p.cleArtiste, p.cleAlbum, now)
        val raison = when {
            p.piste.aime -> "aime"
            p.piste.fois >= 1 -> "diffuse"
            else -> "rotation"
        }
        return Tirage(p.piste, raison, niveau)
    }

    // Classe d'etat interne
    private class Interne(
        val piste: Piste,
        val cleTitre: String,
        val cleArtiste: String,
        val cleAlbum: String,
        val poids: Double,
    )
}
