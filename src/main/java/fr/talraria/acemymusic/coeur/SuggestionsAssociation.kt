package fr.talraria.acemymusic.coeur

import java.util.concurrent.ConcurrentHashMap

/**
 * Propositions de rattachement entre ta bibliothèque et un morceau sans fichier
 * associé, des plus sûres aux plus lâches. Les plus lâches sont signalées comme
 * telles via l'état PEUT_ETRE.
 */
object SuggestionsAssociation {

    const val MAX_CANDIDATS = 80

    /** Un candidat de ta bibliothèque, réduit à ce que l'analyse a besoin de lire. */
    data class Fichier(
        val id: Long,
        val artiste: String,
        val titre: String,
        val nom: String,
        /** dossier du fichier, pour les motifs affichés */
        val dossier: String = "",
        /** 0 si inconnu */
        val dureeMs: Long = 0,
        /** date de dernière modification : 0 si inconnue */
        val modifie: Long = 0,
    ) {
        /**
         * The modification date becomes date_ajout.
         */
        fun morceau(): Morceau = Morceau(id, artiste, titre,
            dureeMs = dureeMs, modifie = modifie, nom = nom)
    }

    /** Un morceau sans fichier associé, ce pour quoi l'on cherche quoi écouter. */
    data class Titre(val artiste: String, val titre: String) {
        val cle: String get() = Normalisation.cleAime(artiste, titre)
    }

    /** D'où vient une suggestion, ce qui la rend plus ou moins sûre. */
    enum class Source(val code: String, val libelle: String) {
        /**
         * Declaration order is the ranking titresPour applies after peutEtre, so reordering
         * entries reorders its results. depuisCode matches the code strings, not the names.
         */
        EMPREINTE("empreinte", "empreinte"),
        ATTENTE("attente", "attente NewPipe"),
        CLE_EXACTE("cle", "clé exacte"),
        CLE_SOUPLE("souple", "clé souple"),
        NOM("nom", "nom du fichier"),
        MOTS("mots", "mots communs"),
        REMPLACE("remplace", "fichier associé remplacé"),
        MAIN("main", "choisi à la main");

        companion object {
            fun depuisCode(c: String?): Source? = entries.find { it.code == c }
        }
    }

    /**
     * Degré de confiance : plus c'est haut, moins tu as besoin de regarder à deux fois
     * avant de valider.
     *  - SURE : identification par le contenu du fichier (empreinte) → l'application
     *    peut l'appliquer toute seule.
     *  - FORTE : rattachement sans ambiguïté (clé exacte unique, attente sûre).
     *  - PROBABLE : plus lâche → à vérifier, mais affichée normalement.
     *  - PEUT_ETRE : signal trop faible pour la choisir par défaut, à vérifier.
     */
    enum class Confiance(val code: String, val libelle: String) {
        SURE("sure", "sûre"),
        FORTE("forte", "forte"),
        PROBABLE("probable", "probable"),
        PEUT_ETRE("peut_etre", "peut-être");

        companion object {
            /**
             * Unlike Source.depuisCode, an unknown or null code reads back as SURE rather than
             * null.
             */
            fun depuisCode(c: String?): Confiance =
                entries.find { it.code == c } ?: SURE
        }
    }

    data class Suggestion(
        val fichier: Long,
        val source: Source,
        val confiance: Confiance,
        /** pourcentage de 0 à 100 (100 = égalité parfaite) */
        val score: Int,
        /** pourquoi cette suggestion existe ("même artiste, même titre"…), pour en juger */
        val motif: String = "",
    ) {
        val libelle: String
            get() {
                val base = source.libelle
                // The percentage is shown only for the two scored sources, e.g. "mots communs 73
                // %".
                val detail = if (source == Source.MOTS || source == Source.CLE_SOUPLE) " $score %" else ""
                return base + detail
            }

        /** Motif suivi de la confiance. */
        val raison: String
            get() = (if (motif.isEmpty()) motifDe(source, score) else motif) +
                " · confiance ${confiance.libelle}"

        val peutEtre: Boolean get() = confiance == Confiance.PEUT_ETRE
    }

    /** Index pré-calculé des fichiers, pour ne pas re-normaliser tout à chaque recherche. */
    class Index(val fichiers: Map<Long, Fichier>) {
        /** Mots de l'artiste, du titre et du nom → ids. Sert de liste de candidats. */
        val parMot: Map<String, List<Long>>

        private val prepares = ConcurrentHashMap<Long, Prepare>()

        /**
         * Prepare objects are built lazily and cached per id. Under concurrent calls one may be
         * built twice, but getOrPut on a ConcurrentMap returns the stored one. An unknown id gives
         * null.
         */
        fun prepare(id: Long): Prepare? = fichiers[id]?.let { prepares.getOrPut(id) { Prepare(it) } }

        init {
            val m = HashMap<String, MutableList<Long>>()
            for (f in fichiers.values) {
                for (mot in motsFichier(f)) {
                    m.getOrPut(mot) { mutableListOf() }.add(f.id)
                }
            }
            parMot = m
        }

        /** Id de tous les fichiers susceptibles de matcher (ensemble des candidats).
         *  Les mots présents dans plus de 200 fichiers sont écartés s'il en reste
         *  d'autres, et l'ensemble est plafonné : on garde toujours tout l'ensemble
         *  tant qu'il reste assez petit. */
        fun candidats(artiste: String, titre: String): Set<Long> {
            // Normalised artist and title. If they give no word of two letters or more, the raw
            // title is tried alone.
            val tous = mots("$artiste ${Correspondance.titre(titre)}")
                .ifEmpty { mots(titre) }
            // Only words found in 1 to 200 files narrow the search. A word absent from the index
            // counts as 0 and is dropped. If nothing is left, all words are used, however common.
            val mots = tous
                .filter { (parMot[it]?.size ?: 0) in 1..200 }
                .ifEmpty { tous.toList() }

            val compte = HashMap<Long, Int>()
            for (mot in mots) {
                parMot[mot]?.forEach { compte[it] = 0 }
            }
            if (compte.size <= MAX_CANDIDATS) return compte.keys
            // beaucoup de candidats : on garde ceux qui partagent le plus de mots
            for (mot in tous) {
                // Counting uses every word, frequent ones included, but computeIfPresent only
                // raises files already selected by the rarer words and never adds new ones.
                parMot[mot]?.forEach { compte.computeIfPresent(it) { _, n -> n + 1 } }
            }
            // Ties on shared words are broken by ascending id, so the same input always yields the
            // same 80 candidates.
            return compte.entries.sortedWith(compareByDescending<Map.Entry<Long, Int>> { it.value }.thenBy { it.key })
                .take(MAX_CANDIDATS)
                .map { it.key }
                .toSet()
        }
    }

    /** Jeu complet des noms normalisés d'une même pièce (nom de fichier + tags),
     *  pré-calculé une fois par fichier. */
    class Prepare(val f: Fichier) {
        val morceau: Morceau = f.morceau()
        val ids: List<Pair<String, String>> = IndexLocal.identites(morceau)
        val cles: Set<String> = IndexFichiers.cles(morceau, ids).toSet()
        val titresIds: List<String> = ids.map { Correspondance.titre(it.second) }
        val artistesIds: List<List<String>> = ids.map { Correspondance.artistes(it.first) }
        val titreTag: String = Correspondance.titre(f.titre)
        val titreNom: String = Correspondance.titre(f.nom.substringBeforeLast('.'))
        val mots: Set<String> = SuggestionsAssociation.motsFichier(f)
    }

    /** Mots normalisés d'au moins deux lettres. */
    private fun mots(s: String): Set<String> =
        Recherche.normaliser(s).split(' ').filter { it.length >= 2 }.toSet()

    /** Mots d'un fichier : artiste, titre et nom sans extension. */
    fun motsFichier(f: Fichier): Set<String> =
        mots("${f.artiste} ${f.titre} ${f.nom.substringBeforeLast('.')}")

    /**
     * Les suggestions d'un morceau, les plus sûres d'abord, celles à vérifier en
     * dernier. Seuls les fichiers partageant des mots avec la demande sont examinés.
     */
    fun pour(
        artiste: String,
        titre: String,
        index: Index,
        empreintes: Map<Long, Titre> = emptyMap(),
        attentes: List<Rattachement.Attente> = emptyList(),
        refuses: Set<Long> = emptySet(),
        maintenantS: Long = 0,
        max: Int = 5,
        /** durée reconnue du morceau (0 si inconnue) : sert à l'accorder aux fichiers
         *  au titre ambigu */
        dureeTitreMs: Long = 0,
    ): List<Suggestion> {
        // A blank title gives nothing, even with a matching fingerprint.
        if (titre.isBlank()) return emptyList()
        val cle = Normalisation.cleAime(artiste, titre)
        // Insertion order is kept, and the final stable sort by peutEtre relies on it.
        val resultat = LinkedHashMap<Long, Suggestion>()

        fun ajouter(s: Suggestion) {
            if (s.fichier !in refuses && index.fichiers.containsKey(s.fichier)) {
                // putIfAbsent keeps the first suggestion made for a file, so the order of the
                // steps below is the priority: fingerprint, then attente, exact key, loose key,
                // file name, words. Refused ids and ids outside the index are dropped.
                resultat.putIfAbsent(s.fichier, s)
            }
        }

        // 1. Même son déjà identifié sur le même titre : le signal le plus sûr qui soit.
        for ((fichier, t) in empreintes) {
            if (t.cle == cle) {
                ajouter(Suggestion(fichier, Source.EMPREINTE, Confiance.SURE, 100,
                    motifDe(Source.EMPREINTE)))
            }
        }
        // 2. Une attente NewPipe pour ce titre : les fichiers qu'elle rattacherait.
        val attente = attentes.firstOrNull { it.cle == cle }
        // Candidates are computed once and shared by steps 2 to 5. Only fingerprints reach files
        // outside this set.
        val preparesCandidats = index
            .candidats(artiste, titre)
            .mapNotNull { index.prepare(it) }
        if (attente != null) {
            for (p in preparesCandidats) {
                // Each candidate is tested against this one attente alone. A null decision means
                // it would not be attached.
                Rattachement.decider(listOf(attente), p.morceau, maintenantS)?.let { d ->
                    ajouter(Suggestion(p.f.id, Source.ATTENTE,
                        if (d.certitude == Rattachement.Certitude.SURE) Confiance.FORTE else Confiance.PROBABLE,
                        95, motifDe(Source.ATTENTE)))
                }
            }
        }
        // 3. Clé exacte : forte si elle est seule, probable s'il y en a plusieurs.
        val titreExact = Correspondance.titre(titre)
        val artistesDemande = Correspondance.artistes(artiste)
        val exacts = ArrayList<Prepare>()
        val souples = ArrayList<Pair<Prepare, Pair<RessemblanceTitre.Niveau, String>>>()
        val nomsFichier = ArrayList<Pair<Prepare, Pair<RessemblanceTitre.Niveau, String>>>()
        val scores = ArrayList<Triple<Prepare, Double, Pair<RessemblanceTitre.Niveau, String>>>()
        // Seul le niveau NON écarte une proposition ; PEUT_ETRE reste affiché, à vérifier.
        fun accepte(n: Pair<RessemblanceTitre.Niveau, String>) =
            n.first != RessemblanceTitre.Niveau.NON
        for (p in preparesCandidats) {
            val f = p.f
            // An exact key wins outright, and continue keeps each candidate in at most one of the
            // four lists.
            if (p.cles.contains(cle)) { exacts.add(p); continue }
            // 3 bis. Même titre normalisé avec un artiste compatible, dans l'un des
            // noms déclarés du fichier
            if (titreExact.isNotEmpty()) {
                val i = p.ids.indices.firstOrNull { j ->
                    p.titresIds[j] == titreExact && artistesCompatibles(artistesDemande,
                        p.artistesIds[j])
                }
                if (i != null) {
                    // Un des noms déclarés porte un artiste compatible : l'association
                    // est directe ; sinon, le niveau se décide par les durées.
                    val doublons = artistesDemande.isNotEmpty() &&
                        p.ids.indices.any { j ->
                            p.titresIds[j] == titreExact && p.artistesIds[j].isNotEmpty() &&
                                artistesCompatibles(artistesDemande, p.artistesIds[j])
                        }
                    // An empty mention lets motif fall back to motifDe.
                    val n = if (doublons) RessemblanceTitre.Niveau.ASSOCIER to ""
                        else niveauPour(artiste, titre, dureeTitreMs, p)
                    if (accepte(n)) souples.add(p to n)
                    // This continue runs even when the level is NON, so a file rejected here never
                    // falls through to the title or word checks below. The same holds at step 4.
                    continue
                }
            }
            // 4. Même titre exact en tag OU dans le nom, artiste à vérifier
            if (titreExact.isNotEmpty() && (p.titresIds.contains(titreExact) ||
                p.titreTag == titreExact || p.titreNom == titreExact)) {
                val n = niveauPour(artiste, titre, dureeTitreMs, p)
                if (accepte(n)) nomsFichier.add(p to n)
                continue
            }
            // 5. Ressemblance de mots sur artiste + titre, au-dessus du seuil
            val score = RessemblanceTitre.ressemblance(artiste, titre,
                f.artiste, f.titre, f.nom)
            if (score >= RessemblanceTitre.seuil(artiste, f.artiste, f.nom, titre, f.titre)) {
                val n = niveauPour(artiste, titre, dureeTitreMs, p)
                if (accepte(n)) scores.add(Triple(p, score, n))
            }
        }
        // FORTE only when a single candidate carries the exact key. Several such files make each
        // of them PROBABLE.
        for (p in exacts) ajouter(Suggestion(p.f.id, Source.CLE_EXACTE,
            if (exacts.size == 1) Confiance.FORTE else Confiance.PROBABLE, 90,
            motifDe(Source.CLE_EXACTE)))
        for ((p, n) in souples) ajouter(avecNiveau(p, Source.CLE_SOUPLE, Confiance.PROBABLE,
            scoreSouple(artiste, titre, p.mots), n))
        for ((p, n) in nomsFichier) ajouter(avecNiveau(p, Source.NOM, Confiance.PROBABLE, 70, n))
        for ((p, score, n) in scores.sortedByDescending { it.second }) {
            // toInt truncates, e.g. 0.736 gives 73.
            ajouter(avecNiveau(p, Source.MOTS, Confiance.PROBABLE,
                (score * 100).toInt(), n))
        }

        // Les propositions à vérifier passent après les autres (tri stable : l'ordre
        // d'ajout est conservé dans chaque groupe).
        return resultat.values.sortedBy { it.peutEtre }.take(max)
    }

    /** Deux listes d'artistes sont compatibles si l'un des artistes égale ou contient
     *  un autre. */
    private fun artistesCompatibles(a: List<String>, b: List<String>): Boolean {
        // Either side empty counts as compatible, so titles without an artist are not excluded.
        if (a.isEmpty() || b.isEmpty()) return true // pas de base de comparaison fiable
        // Containment works both ways. For example, ["trio"] and ["le trio"] are compatible.
        return a.any { x -> b.any { y -> x == y || x.contains(y) || y.contains(x) } }
    }

    /**
     * Les morceaux candidats d'un fichier : une empreinte connue donne une suggestion
     * sûre, le reste passe par [pour]. Les propositions à vérifier viennent en dernier,
     * puis le classement suit la source et le score décroissant.
     */
    fun titresPour(
        f: Fichier,
        titres: Collection<Titre>,
        empreinte: Titre? = null,
        max: Int = 8,
        dureeDe: (Titre) -> Long = { 0 },
    ): List<Pair<Titre, Suggestion>> {
        // An index over this one file, so pour can only suggest f. With max = 1, only its best
        // suggestion per title is kept.
        val index = Index(mapOf(f.id to f))
        // Titles sharing a key are examined once, the first one kept.
        return titres.asSequence()
            .distinctBy { it.cle }
            .mapNotNull { t ->
                val s = if (empreinte != null && empreinte.cle == t.cle) {
                    Suggestion(f.id, Source.EMPREINTE, Confiance.SURE, 100, motifDe(Source.EMPREINTE))
                } else {
                    // Fingerprints are not passed on here. They are handled only by the branch
                    // above.
                    pour(t.artiste, t.titre, index, max = 1, dureeTitreMs = dureeDe(t)).firstOrNull()
                }
                s?.let { t to it }
            }
            .sortedWith(compareBy<Pair<Titre, Suggestion>> { it.second.peutEtre }
                .thenBy { it.second.source.ordinal }
                .thenByDescending { it.second.score })
            .take(max)
            .toList()
    }

    /**
     * Seule suggestion que l'application peut appliquer toute seule : une empreinte
     * sûre, et une seule.
     */
    fun aAppliquer(l: List<Suggestion>): Suggestion? =
        l.filter { it.source == Source.EMPREINTE && it.confiance == Confiance.SURE }.singleOrNull()

    /** Motif depuis la source et le score, en repli quand une suggestion n'en a pas. */
    fun motifDe(source: Source, score: Int = 0, dossier: String = ""): String =
        // Fichier d'un dossier NewPipe retrouvé par son nom ou ses mots.
        if ((source == Source.NOM || source == Source.MOTS) &&
            dossier.contains("newpipe", ignoreCase = true)) "nom NewPipe" else when (source) {
        // Reached unless a NOM or MOTS suggestion comes from a NewPipe folder. Only the MOTS text
        // carries the score.
        Source.EMPREINTE -> "empreinte identique"
        Source.ATTENTE -> "arrivé après NewPipe"
        Source.CLE_EXACTE -> "même artiste, même titre"
        Source.CLE_SOUPLE -> "même titre, artiste en commun"
        Source.NOM -> "même titre dans le nom du fichier"
        Source.MOTS -> "titre ressemblant $score %"
        Source.REMPLACE -> "même morceau que le fichier associé (AcoustID, durée)"
        Source.MAIN -> "choisi à la main"
    }

    /** Motif d'une suggestion, compte tenu du niveau de vérification : les pistes à
     *  regarder l'indiquent, celles qui portent une mention aussi. */
    fun motif(
        source: Source, score: Int, dossier: String,
        niveau: RessemblanceTitre.Niveau, mention: String,
    ): String = if (niveau == RessemblanceTitre.Niveau.PEUT_ETRE)
        "même titre, ${mention.ifEmpty { "autre artiste" }} : à vérifier"
    else if (mention.isNotEmpty()) "même titre, $mention" else motifDe(source, score, dossier)

    /** Part des mots de la demande présents dans le fichier, bornée entre 60 et 99. */
    private fun scoreSouple(artiste: String, titre: String, presents: Set<String>): Int {
        val m = mots("$artiste $titre")
        // No usable word: the floor score.
        if (m.isEmpty()) return 60
        val trouves = m.count { it in presents }
        // For example, 3 of 4 words gives 75. 1 of 4 gives 25, raised to 60. 4 of 4 gives 100,
        // lowered to 99, so a loose key never shows as perfect.
        return (trouves * 100 / m.size).coerceIn(60, 99)
    }

    /** Niveau d'une proposition par les durées, avec l'étiquette à afficher. */
    private fun niveauPour(artiste: String, titre: String, dureeTitreMs: Long,
                           p: Prepare) =
        RessemblanceTitre.niveauArtistes(artiste, titre, p.f.artiste, p.f.titre,
            p.f.nom, dureeTitreMs, p.f.dureeMs)

    /** Proposition, vue "à vérifier" si le niveau le veut ainsi. */
    private fun avecNiveau(
        p: Prepare, source: Source, confiance: Confiance, score: Int,
        niveau: Pair<RessemblanceTitre.Niveau, String>,
    ): Suggestion {
        // The PEUT_ETRE level overrides the confidence passed in, which sends the suggestion after
        // the others in pour and titresPour.
        val aVerifier = niveau.first == RessemblanceTitre.Niveau.PEUT_ETRE
        return Suggestion(p.f.id, source,
            if (aVerifier) Confiance.PEUT_ETRE else confiance, score,
            motif(source, score, p.f.dossier, niveau.first, niveau.second))
    }
}
