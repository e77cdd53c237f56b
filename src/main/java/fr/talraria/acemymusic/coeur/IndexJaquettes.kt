package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Index persistant du cache de jaquettes. Etat pur, sans E/S : il decide quoi telecharger, servir ou jeter (eviction
 * LRU sous un plafond).
 *
 * [entrees] est indexe par URL. [decisions] memorise le choix de pochette (URL) par cle de titre. [site] est le cache
 * des pochettes trouvees en ligne, par cle de titre, mais SANS fichier local. Tous les instants sont fournis par
 * l'appelant (ms en epoch).
 */
@Serializable
data class IndexJaquettes(
    val entrees: Map<String, EntreeJaquette> = emptyMap(),
    val decisions: Map<String, String> = emptyMap(),
    val site: Map<String, PochetteSite> = emptyMap(),
) {
    /** L'URL de pochette trouvee en ligne pour ce titre, ou null si absente/trop ancienne. */
    fun site(artiste: String, titre: String, maintenant: Long): String? {
        // Blank titles are never stored, so they never match.
        if (titre.isBlank()) return null
        val p = site[PochetteManuelle.cle(artiste, titre)] ?: return null
        // An entry exactly VIE_POCHETTE old is still valid, matching the purge in noterSite.
        if (maintenant - p.le > VIE_POCHETTE) return null
        return p.url
    }

    /**
     * Memorise les pochettes trouvees en ligne (une par cle de titre), sauf si la meme URL a deja ete notee depuis
     * moins d'un jour, puis borne la table (purge d'abord les trop vieilles, puis garde les [MAX_SITE] plus recentes).
     * Retourne un index mis a jour.
     */
    fun noterSite(trouves: List<Triple<String, String, String>>, maintenant: Long): IndexJaquettes {
        val aEcrire = trouves
            .mapNotNull { (artiste, titre, url) ->
                val httpsUrl = Adresses.httpsPublique(url) ?: return@mapNotNull null
                if (titre.isBlank()) null else PochetteManuelle.cle(artiste, titre) to httpsUrl
            }
            .filter { (cle, url) ->
                val existant = site[cle]
                // A key is rewritten only when it is new, its URL changed, or it was last noted
                // more than a day ago. This keeps repeated sightings from churning the table.
                existant == null || existant.url != url || maintenant - existant.le > JOUR
            }
        // Returns this same instance when nothing is to be written.
        if (aEcrire.isEmpty()) return this
        var table = site.toMutableMap()
        aEcrire.forEach { (cle, url) ->
            table.remove(cle) // re-positionne en recent dans l'ordre d'insertion
            table[cle] = PochetteSite(url, maintenant)
        }
        // Stale entries are purged before truncation, so the cap only weighs live ones. Sorting
        // ascending by `le` and taking the last keeps the MAX_SITE most recently noted.
        table = table.filterValues { maintenant - it.le <= VIE_POCHETTE }.toList()
            .sortedBy { it.second.le }
            .takeLast(MAX_SITE)
            .toMap().toMutableMap()
        return copy(site = table)
    }

    fun total(): Long = entrees.values.sumOf { it.taille }

    /** Vrai si cet URL est la jaquette retenue d'un titre. */
    fun decidee(url: String): Boolean = decisions.values.contains(url)

    /**
     * Decide de l'action sur une image. [revalidation] : delai pendant lequel une entree recemment validee est servie
     * sans rappel reseau.
     */
    fun action(
        url: String,
        maintenant: Long,
        enLigne: Boolean,
        revalidation: Long = JOUR,
    ): ActionCache {
        val e = entrees[url] ?: return ActionCache.TELECHARGER
        // Offline, chosen or immutable images are served even when stale, with no network call.
        if (!enLigne || decidee(url) || immuable(url)) return ActionCache.SERVIR
        // Validee recemment : on sert sans rappel reseau.
        if (maintenant - e.validee < revalidation) return ActionCache.SERVIR
        // Known validators allow a conditional request instead of a full download.
        return if (e.etag != null || e.modifiee != null) {
            ActionCache.REVALIDER
        } else {
            // A logo received 8 days ago gives 8 * JOUR >= VIE_LOGO, so it is downloaded again. A
            // pochette that old is still served.
            val vie = if (e.type == TypeJaquette.LOGO) VIE_LOGO else VIE_POCHETTE
            if (maintenant - e.recue < vie) ActionCache.SERVIR else ActionCache.TELECHARGER
        }
    }

    /** Vrai si l'URL est reconnue immuable cote serveur (logo) : son contenu ne change jamais. */
    fun immuable(url: String): Boolean = LOGO_IMMUABLE.containsMatchIn(url)

    fun ajouter(e: EntreeJaquette): IndexJaquettes = copy(entrees = entrees + (e.url to e))

    /** Marque l'URL comme revalidee a l'instant [maintenant]. */
    fun revalidee(url: String, maintenant: Long): IndexJaquettes {
        val e = entrees[url] ?: return this
        return copy(entrees = entrees + (url to e.copy(validee = maintenant, acces = maintenant)))
    }

    /** Marque l'URL comme utilisee a l'instant [maintenant] (pour le LRU). */
    fun accede(url: String, maintenant: Long): IndexJaquettes {
        val e = entrees[url] ?: return this
        return copy(entrees = entrees + (url to e.copy(acces = maintenant)))
    }

    /** Memorise le choix de pochette (URL) pour un titre. */
    fun decider(cleTitre: String, url: String): IndexJaquettes = copy(decisions = decisions + (cleTitre to url))

    /**
     * Oublie une URL : retire l'entree et les decisions qui pointent vers elle. Renvoie l'index a jour et le nom du
     * fichier local a supprimer, ou null.
     */
    fun oublierUrl(url: String): Pair<IndexJaquettes, String?> {
        val base = copy(entrees = entrees - url, decisions = decisions.filterValues { it != url })
        // The file name is read from this index, since base no longer holds the entry.
        return base to entrees[url]?.fichier
    }

    /**
     * Efface le choix memorise pour une cle de titre. Si aucun autre titre n'utilise plus cette jaquette, retire aussi
     * son entree et retourne le nom du fichier a supprimer ; sinon l'entree reste et le nom retourne est null.
     */
    fun oublierTitre(cleTitre: String): Pair<IndexJaquettes, String?> {
        val url = decisions[cleTitre] ?: return this to null
        val base = copy(decisions = decisions - cleTitre)
        // Another title still uses this URL, so the entry and its file stay.
        if (base.decidee(url)) return base to null
        return base.copy(entrees = base.entrees - url) to entrees[url]?.fichier
    }

    /** Evince les entrees les moins recemment utilisees jusqu'a passer sous [max] (LRU) et retire les decisions qui
     *  pointent vers elles. Renvoie l'index et les noms de fichiers a supprimer. */
    fun evincer(max: Long): Pair<IndexJaquettes, List<String>> {
        if (total() <= max) return this to emptyList()
        // Ascending `acces` puts the least recently used first. With 120, 50 and 40 MB entries in
        // that order and max 200 MB, only the 120 MB one goes.
        val candidats = entrees.values
            .sortedBy { it.acces }
        var courant = total()
        val jetees = ArrayList<EntreeJaquette>()
        for (e in candidats) {
            // Stops once the total is at or under max, so one large eviction can free more than
            // needed.
            if (courant <= max) break
            jetees += e
            courant -= e.taille
        }
        val urls = jetees.map { it.url }.toSet()
        // Decisions pointing to evicted URLs are dropped so none refer to a missing file.
        return copy(entrees = entrees - urls, decisions = decisions.filterValues { it !in urls }) to
            jetees.map { it.fichier }
    }

    companion object {
        /** URL des logos (nom hache) : immuable. */
        private val LOGO_IMMUABLE =
            Regex("^https://[^/?#]+/logos/[0-9a-f]{8,64}-[0-9]{2,4}\\.webp$")

        /** Taille du cote des jaquettes. */
        const val COTE = 600

        /**
         * 86,400,000 ms.
         */
        const val JOUR = 24L * 60 * 60 * 1000

        /**
         * 209,715,200 bytes.
         */
        const val MAX_DEFAUT = 200L * 1024 * 1024

        const val MAX_SITE = 2000

        /** Repli sans ETag ni date de modification connus : duree de vie d'un logo, puis d'une pochette. */
        const val VIE_LOGO = 7 * JOUR
        const val VIE_POCHETTE = 30 * JOUR
    }
}
