package fr.talraria.acemymusic.coeur

/**
 * Index des musiques du téléphone : clé → identifiant du fichier.
 *
 *  1. toutes les identités connues (balises, nom du fichier, métadonnées
 *     nettoyées) donnent, via la clé normalisée, une clé dans une table de
 *     hachage → le fichier correspondant ;
 *  2. une clé souple (artiste crédité seul + titre sans version) ;
 *  3. une recherche par titre seul sans artiste.
 *
 * Les associations données à la main priment par-dessus tout le reste.
 *
 * Clés — trois espaces, un préfixe évite toute collision :
 *  - « artiste|titre » (cleAime d'un fichier) ;
 *  - « ~artiste|titre » (clé souple d'un fichier) ;
 *  - « @clé » (association à la main).
 */
object IndexLocal {

    const val ASSOCIATION = "@"
    const val SOUPLE = "~"

    /**
     * Toutes les identités sous lesquelles un fichier peut être retrouvé, la
     * meilleure d'abord.
     */
    fun identites(m: Morceau): List<Pair<String, String>> {
        val resultat = mutableListOf<Pair<String, String>>()
        val fichier = IdentiteFichier.de(m).takeIf { it.artiste.isNotBlank() && it.titre.isNotBlank() }
        if (fichier != null) resultat += fichier.artiste to fichier.titre
        if (m.artiste.isNotBlank() && m.titre.isNotBlank()) resultat += m.artiste to m.titre
        for (brut in listOf(m.nom, m.titre).filter { it.isNotBlank() }) {
            val (artiste, titre) = RangementMusique.analyserNom(brut) ?: continue
            val (netArtiste, netTitre) = NettoyageCommun.nettoyer(artiste, titre, "") ?: continue
            if (netArtiste.isNotBlank()) resultat += netArtiste to netTitre
        }
        // distinct keeps the first occurrence, so the best identity stays at the head.
        return resultat.distinct()
    }

    /** La meilleure identité d'un fichier, null s'il n'en a aucune. */
    fun identitePrincipale(m: Morceau): Pair<String, String>? =
        identites(m).firstOrNull()

    /** Clé souple → candidate (artiste crédité seul, marqueur de version à part). */
    fun souples(artiste: String, titre: String): List<String> =
        souples(artiste, titre, CandidatsAssociation.remixMarque(titre))

    private fun souples(artiste: String, titre: String, marque: String): List<String> {
        val tronque = Correspondance.titre(titre)
        if (tronque.isEmpty()) return emptyList()
        // The version marker stays in the soft key, so "~a|t#remix" and "~a|t" lead to different
        // files.
        val suffixe = if (marque.isEmpty()) "" else "#$marque"
        // There is one key per credited artist, so any single credited artist finds the file.
        return Correspondance.artistes(artiste).map { "$SOUPLE$it|$tronque$suffixe" }
    }

    /**
     * Marqueur de version d'un fichier, tiré de son titre ou de son nom. Sert à
     * n'offrir un fichier que pour le morceau de même version.
     */
    fun marqueFichier(m: Morceau): String =
        CandidatsAssociation.remixMarque(CandidatsAssociation.titreFichier(m.titre, m.nom))

    // Clé de table de hachage d'un FICHIER, marqueur de version inclus : deux
    // remixes du même titre tombent sur deux clés, donc sur deux fichiers.
    fun cleFichier(marque: String, artiste: String, titre: String): String {
        val cle = Normalisation.cleAime(artiste, titre)
        // An empty marker leaves the plain cleAime key. Otherwise "#marque" is appended.
        return if (marque.isEmpty()) cle else "$cle#$marque"
    }

    /**
     * Construit l'index à partir des identités lues dans les fichiers, puis de
     * l'identification déjà faite, puis des associations à la main, qui priment
     * sur tout le reste.
     */
    fun construire(
        morceaux: List<Morceau>,
        associations: Map<String, Long> = emptyMap(),
        identifies: Map<String, Long> = emptyMap(),
    ): Map<String, Long> {
        val index = mutableMapOf<String, Long>()
        val identites = morceaux.associateWith { identites(it) }
        val marqueDe = morceaux.associate { it.id to marqueFichier(it) }

        // 1. Identités exactes — la meilleure identité de chaque fichier d'abord.
        //    La clé intègre le suffixe de version du fichier : le remix et
        //    l'original ne se disputent pas la même place.
        for ((m, ids) in identites) ids.firstOrNull()?.let { (a, t) ->
            index.putIfAbsent(cleFichier(marqueDe.getValue(m.id), a, t), m.id)
        }
        for (m in morceaux) {
            // This only applies to files with no usable identity at all. They get a title-only
            // key, placed before any secondary identity.
            if (m.artiste.isBlank() && m.titre.isNotBlank() && identites[m].isNullOrEmpty()) {
                index.putIfAbsent(Normalisation.cleAime("", m.titre), m.id)
            }
        }
        for ((m, ids) in identites) for ((a, t) in ids) {
            index.putIfAbsent(cleFichier(marqueDe.getValue(m.id), a, t), m.id)
        }

        // 2. Clé souple (artistes crédités un à un, version préservée par clé).
        for (m in morceaux) for ((a, t) in identites[m].orEmpty()) {
            for (cle in souplesFichier(marqueDe.getValue(m.id), a, t)) {
                index.putIfAbsent(cle, m.id)
            }
        }

        // 3. Aides à la main — l'identification en premier, l'association en
        //    dernier : l'utilisateur tranche par-dessus la machine, jusqu'aux
        //    clés souples.
        if (identifies.isNotEmpty()) {
            val rangDesIds = HashMap<Long, Int>(morceaux.size * 2)
            // If an id appears more than once, putIfAbsent keeps the rank of its first occurrence.
            morceaux.forEachIndexed { i, m -> rangDesIds.putIfAbsent(m.id, i) }
            for ((cle, idFichier) in identifies) {
                prendre(index, rangDesIds, cle, idFichier)
                // Without a '|', substringBefore and substringAfter both return the whole key, so
                // it is used as both artist and title.
                for (souple in souples(cle.substringBefore('|'), cle.substringAfter('|'))) {
                    prendre(index, rangDesIds, souple, idFichier)
                }
            }
        }
        // Manual associations run last and assign outright, so they override every earlier key,
        // the soft keys included. The raw key serves fichierParCle, and the "@" copy serves
        // fichier.
        for ((cle, id) in associations) {
            index[cle] = id
            index[ASSOCIATION + cle] = id
            for (souple in souples(cle.substringBefore('|'), cle.substringAfter('|'))) {
                index[souple] = id
            }
        }
        return index
    }

    // L'identification prend une clé libre, ou une clé déjà posée si sa cible
    // arrive AVANT celle que l'index retient. Deux identifications à la même clé
    // gardent l'ordre des morceaux : le premier retient.
    private fun prendre(
        index: MutableMap<String, Long>,
        rangDesIds: HashMap<Long, Int>,
        cle: String,
        idFichier: Long,
    ) {
        // A free key is taken at once, with no rank check.
        val detenu = index[cle] ?: run {
            index[cle] = idFichier
            return
        }
        // An id missing from the rank table counts as last. It never displaces a known file, and
        // on equal ranks the key holder stays.
        val rangNouveau = rangDesIds[idFichier] ?: Int.MAX_VALUE
        val rangDetenu = rangDesIds[detenu] ?: Int.MAX_VALUE
        if (rangNouveau < rangDetenu) index[cle] = idFichier
    }

    /**
     * Clés SOUPLES d'un fichier, par artiste crédité, avec le marqueur du
     * fichier ou, à défaut, celui lu dans le titre.
     */
    fun souplesFichier(marque: String, artiste: String, titre: String): List<String> {
        // The file's own marker wins. The title's marker is read only when the file has none.
        return souples(artiste, titre, if (marque.isNotEmpty()) marque else CandidatsAssociation.remixMarque(titre))
    }

    /**
     * Par quel moyen la correspondance morceau→fichier a été trouvée, pour
     * l'expliquer à l'utilisateur. L'ordre reprend celui de [fichier].
     */
    enum class MethodeCorrespondance(val libelle: String) {
        /** Déclarée à la main. */
        ASSOCIATION("association faite à la main"),

        /** Artiste et titre écrits dans les tags du fichier. */
        ETIQUETTES("tags du fichier (artiste et titre)"),

        /** Reconnue dans le nom du fichier. */
        NOM_FICHIER("nom du fichier"),

        /** Clé souple : artiste crédité seul + titre sans marqueur de version. */
        CLE_SOUPLE("clé souple (artiste crédité, titre sans version)");
    }

    /**
     * Dit par quel moyen [m] répond à « artiste - titre ».
     */
    fun methode(m: Morceau, artiste: String, titre: String, associe: Boolean): MethodeCorrespondance {
        val cible = Normalisation.cleAime(artiste, titre)
        // L'association à la main passe avant même les balises.
        if (associe) return MethodeCorrespondance.ASSOCIATION
        // Les tags priment, puis le nom du fichier, puis seulement la « clé
        // souple », bien plus lâche.
        if (m.artiste.isNotBlank() && m.titre.isNotBlank() &&
            Normalisation.cleAime(m.artiste, m.titre) == cible
        ) return MethodeCorrespondance.ETIQUETTES
        // A file with a blank artist tag is compared on its title alone, the same as the
        // title-only key from construire.
        if (m.artiste.isBlank() && Normalisation.cleAime("", m.titre) == cible) {
            return MethodeCorrespondance.ETIQUETTES
        }
        IdentiteFichier.de(m).takeIf { Normalisation.cleAime(it.artiste, it.titre) == cible }
            ?.let {
                return when (it.source) {
                    SourceIdentite.NOM_FICHIER, SourceIdentite.NOM_SANS_ARTISTE ->
                        MethodeCorrespondance.NOM_FICHIER
                    else -> MethodeCorrespondance.ETIQUETTES
                }
            }
        // This is reached only when tags and file name fail. A match among the cleaned identities
        // is reported as coming from the file name.
        if (identites(m).any { (a, t) -> Normalisation.cleAime(a, t) == cible }) {
            return MethodeCorrespondance.NOM_FICHIER
        }
        return MethodeCorrespondance.CLE_SOUPLE
    }

    /**
     * Cherche le fichier qui correspond à « artiste - titre ». Rend null si rien.
     */
    fun fichier(
        index: Map<String, Long>,
        artiste: String,
        titre: String,
    ): Long? {
        // A blank title never matches, whatever the artist.
        if (titre.isBlank()) return null
        val cible = Normalisation.cleAime(artiste, titre)
        // 1. Association à la main.
        index[ASSOCIATION + cible]?.let { return it }
        // 2. Identité exacte, marqueur de version inclus : la version demandée
        //    n'ouvre que le fichier de la même version.
        val marque = CandidatsAssociation.remixMarque(titre)
        // The marker comes from the requested title. An unversioned request therefore reaches only
        // a file key without a marker.
        index[cleFichier(marque, artiste, titre)]?.let { return it }
        // 3. Clé souple, par artiste crédité.
        for (cle in souples(artiste, titre)) index[cle]?.let { return it }
        return null
    }

    /**
     * Résout une CLE (artiste|titre) plutôt qu'une paire : la clé exacte, puis
     * ses clés souples, puis un titre souple dont l'artiste crédité figure
     * parmi les mots de l'artiste demandé.
     */
    fun fichierParCle(index: Map<String, Long>, cle: String): Long? {
        // The raw key is tried first. It is where construire stores manual associations and
        // unmarked file keys.
        index[cle]?.let { return it }
        val artiste = cle.substringBefore('|')
        val titre = Correspondance.titre(cle.substringAfter('|'))
        // 1. Les clés souples.
        for (souple in souples(artiste, cle.substringAfter('|'))) index[souple]?.let { return it }
        // 2. Même titre souple, artiste crédité contenu dans l'artiste demandé.
        if (titre.isEmpty() || artiste.isBlank()) return null
        // Spaces on both sides make only whole words match. " x y " contains " y " but not " xy ".
        val artisteEsp = " $artiste "
        parTitre(index)[titre]?.forEach { (crédité, id) ->
            if (crédité.isNotEmpty() && artisteEsp.contains(" $crédité ")) return id
        }
        return null
    }

    private var parTitreDe: Map<String, Long>? = null

    private var parTitreCache: Map<String, List<Pair<String, Long>>> = emptyMap()

    /** Clés souples d'un index, par titre : titre → [(artiste, morceau)].
     *  Mémorisé pour le dernier index vu. */
    @Synchronized
    private fun parTitre(index: Map<String, Long>): Map<String, List<Pair<String, Long>>> {
        // The cache is keyed by reference, not content. A rebuilt index with equal entries is
        // regrouped, and the same map instance must not change after its first lookup, or the
        // stale grouping is reused.
        if (index !== parTitreDe) {
            parTitreCache = index.entries
                .filter { it.key.startsWith(SOUPLE) }
                .groupBy({ it.key.substringAfter('|') }, { it.key.substring(1).substringBefore('|') to it.value })
            parTitreDe = index
        }
        return parTitreCache
    }
}
