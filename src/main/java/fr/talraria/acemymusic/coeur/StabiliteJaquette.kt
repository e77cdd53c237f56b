package fr.talraria.acemymusic.coeur

/**
 * Machine d'états de la décision de jaquette.
 *
 * Tant qu'aucune photo n'est décidée, le LOGO du webradio est affiché ; une photo prime
 * TOUJOURS sur le logo ; les décisions sont conservées avec le morceau pour rester stables.
 */
class StabiliteJaquette(cacheInitial: Map<String, Jaquette> = emptyMap()) {

    companion object {
        const val FENETRE_MS = 2500L
        const val ANTI_REBOND_MS = 3000L
        const val MAX_CACHE = 2000

        /** Combinaison : manuelle > radio > ID3 > base > CAA > fichier > ddg_auto > logo > aucune. */
        fun priorite(s: SourceJaquette): Int = when (s) {
            SourceJaquette.MANUELLE -> 0
            SourceJaquette.RADIO -> 1
            SourceJaquette.ID3 -> 2
            SourceJaquette.BASE_ACE -> 3
            SourceJaquette.COVER_ART_ARCHIVE -> 4
            SourceJaquette.FICHIER -> 5
            SourceJaquette.DDG_AUTO -> 6
            SourceJaquette.LOGO -> 9
            SourceJaquette.AUCUNE -> 10
        }
    }

    /** Cache LRU (ordre d'insertion). Contient les décisions retenues. */
    private val cache = LinkedHashMap<String, Jaquette>(cacheInitial)
    /** Ce qui est affiché à l'instant (logo radio OU photo). */
    private var affichee: Jaquette? = null
    private var cle: String? = null
    var generation: Long = 0L
        private set
    private var attendues: Set<SourceJaquette> = emptySet()
    private var meilleure: Jaquette? = null
    private var decide = false
    private var debutTitre = 0L

    /** Copie des décisions retenues, pour persistance. */
    fun decisions(): Map<String, Jaquette> = cache.toMap()

    /** Lecture pure du cache, sans repasser par le pipeline. */
    fun connue(cle: String): Jaquette? = cache[cle]

    /** Oublie la clé courante : au prochain `nouveauTitre`, l'image affichée est conservée si rien
     *  n'est en cache. La décision reste en cache si le même morceau est rejoué. */
    fun reinitialiser() {
        cle = null
        garderImage = true
    }

    /** Retire la décision de `cle` du cache, ou vide tout le cache si `cle` est null. */
    fun oublier(cle: String? = null) {
        if (cle == null) cache.clear() else cache.remove(cle)
    }

    /** Impose une jaquette pour le morceau : elle est retenue et affichée, la décision est figée. */
    fun imposer(cle: String, j: Jaquette): Jaquette {
        this.cle = cle
        // Bumping the generation discards answers to searches started before this choice was
        // imposed.
        generation++
        retenir(cle, j)
        affichee = j
        decide = true
        return j
    }

    /** Changement de clé (titre OU radio). Retourne la jaquette à afficher (null = inchangée)
     *  et la nouvelle génération. */
    fun nouveauTitre(cle: String, maintenant: Long, logo: Jaquette): Pair<Jaquette?, Long> {
        // For the same key the generation is kept, so searches already running stay valid.
        if (cle == this.cle) return null to generation
        this.cle = cle
        generation++
        debutTitre = maintenant
        meilleure = null
        attendues = emptySet()
        val cachee = cache[cle]
        decide = cachee != null
        // A cached decision wins. Otherwise the shown image is kept once after reinitialiser, and
        // the logo is used only as a last resort.
        val initiale = cachee ?: if (garderImage && affichee != null) affichee!! else logo
        garderImage = false
        // This returns null when the URL is unchanged, so the caller does not redraw the same
        // image.
        val affiche = if (initiale.url != affichee?.url) initiale else null
        affichee = initiale
        return affiche to generation
    }

    /** Vrai si une recherche doit être lancée : génération courante, non décidée, anti-rebond écoulé. */
    fun chercher(gen: Long, maintenant: Long): Boolean =
        gen == generation && !decide && maintenant - debutTitre >= ANTI_REBOND_MS

    fun attendre(gen: Long, sources: Set<SourceJaquette>) {
        if (gen == generation) attendues = sources
    }

    /**
     * Une source a répondu (url null = erreur, échec, annulation). Retourne la jaquette à afficher
     * maintenant (null = rien à changer). Après décision, seule une jaquette de meilleure priorité
     * que celle affichée (ou remplaçant le logo) est affichée. Sinon la décision est prise dès
     * qu'aucune source attendue ne peut faire mieux, ou une fois ANTI_REBOND_MS + FENETRE_MS écoulés.
     */
    fun proposer(gen: Long, source: SourceJaquette, j: Jaquette?, maintenant: Long): Jaquette? {
        // Answers from an older generation are dropped so they cannot touch the current track.
        if (gen != generation) return null
        attendues = attendues - source
        // A null URL, the logo or AUCUNE only removes the source from those awaited and never
        // becomes a candidate.
        val candidat = j?.takeIf { it.url != null && it.source != SourceJaquette.LOGO && it.source != SourceJaquette.AUCUNE }
        if (candidat != null && (meilleure == null || priorite(candidat.source) < priorite(meilleure!!.source))) {
            meilleure = candidat
        }
        if (decide) {
            val m = meilleure ?: return null
            val actuelle = affichee
            // After a decision, a photo always replaces the logo, but replaces another photo only
            // with strictly better priority.
            if (actuelle == null || actuelle.source == SourceJaquette.LOGO ||
                priorite(m.source) < priorite(actuelle.source)
            ) return afficher(m)
            return null
        }
        val m = meilleure
        // A pending source blocks the decision only if it could beat the best so far. With nothing
        // received yet, any pending source blocks it.
        val ennemi = attendues.firstOrNull { m == null || priorite(it) < priorite(m.source) }
        if (ennemi != null) {
            // The wait is capped at 5500 ms after debutTitre (3000 + 2500).
            if (maintenant - debutTitre >= ANTI_REBOND_MS + FENETRE_MS) return decider()
            return null
        }
        return decider()
    }

    /** Échéance atteinte sans décision : décide avec la meilleure jaquette reçue. */
    fun echeance(gen: Long): Jaquette? = if (gen == generation && !decide) decider() else null

    private fun decider(): Jaquette? {
        decide = true
        // With no candidate, the track still counts as decided and the logo stays shown.
        val m = meilleure ?: return null
        return afficher(m)
    }

    private fun afficher(j: Jaquette): Jaquette? {
        // The choice is cached even when the URL is unchanged, so a replay reuses it.
        cle?.let { retenir(it, j) }
        if (j.url == affichee?.url) return null
        affichee = j
        return j
    }

    private fun retenir(cle: String, j: Jaquette) {
        // Removing first moves the key to the end, so eviction drops the least recently retained
        // entry.
        cache.remove(cle)
        cache[cle] = j
        while (cache.size > MAX_CACHE) {
            cache.remove(cache.keys.first())
        }
    }

    /** True si l'image affichée doit être préservée lors d'un `nouveauTitre`. */
    private var garderImage = false
}
