package fr.talraria.acemymusic.coeur

import java.util.Locale

/**
 * Le tri d'Ace My Music : décider quel fichier de la bibliothèque mérite
 * qu'un œil humain s'y arrête. Pur, comme Doublons : une décision testable,
 * sans dépendance au téléphone.
 */
object FichiersAIdentifier {
    /** Une semaine, en secondes : la fenêtre du filtre « Nouveaux ». */
    const val NOUVEAU_S = 604800L

    /** En dessous de cette similarité, le nom de fichier contredit les tags. */
    const val SEUIL_CONFLIT = 0.5

    /**
     * Les valeurs d'artiste qui ne disent rien : balises d'import, de dossier de
     * téléchargement (YouTube) ou valeurs vides.
     */
    val ARTISTES_GENERIQUES = setOf(
        "unknown", "unknown artist", "artiste inconnu", "inconnu",
        "various", "various artists", "va", "artist", "artiste",
        "na", "none", "youtube", "newpipe", "", "untitled",
    )

    // --- Les motifs reconnus dans les noms de fichiers et les titres ---
    private val EXTENSION = Regex("""\.[A-Za-z0-9]{2,5}$""")
    /**
     * Exactly eleven characters from [A-Za-z0-9_-], in square brackets or parentheses, and only at
     * the end: "Titre (abcdefghijk)" matches, "Titre (abcdefghijk) live" does not.
     */
    private val ID_VIDEO = Regex("""[\[(][A-Za-z0-9_-]{11}[\])]\s*$""")
    private val TOPIC = Regex("""\s[-–—]\s*Topic\s*$""", RegexOption.IGNORE_CASE)
    /**
     * Unlike TOPIC, the name form needs blanks after the dash, then either another spaced dash or
     * the end: "Artiste - Topic - Titre" matches, "Artiste - Topical" does not.
     */
    private val TOPIC_NOM = Regex("""\s[-–—]\s+Topic(\s+[-–—]\s|\s*$)""", RegexOption.IGNORE_CASE)
    /**
     * A mention word must sit inside a single bracket pair, since the inner classes stop at the
     * first closing bracket: "(Official Video)" matches, "Video (Live)" does not.
     */
    private val MENTIONS = Regex(
        """[\[(][^\])]*\b(official|officiel(le)?|video|vidéo|clip|lyrics?|paroles|audio""" +
            """|visuali[sz]er|hd|hq|4k|music video)\b[^\])]*[\])]""",
        RegexOption.IGNORE_CASE,
    )

    private val NON_ALNUM = Regex("[^\\p{L}\\p{N} ]")
    private val BLANCS = Regex("\\s+")

    /** La valeur ne dit rien : vide ou générique, une fois la ponctuation retirée. */
    fun artisteGenerique(artiste: String): Boolean {
        // Locale.ROOT keeps the lowercasing independent of the device language. Punctuation
        // becomes spaces and runs of blanks collapse, so "Unknown-Artist" reads "unknown artist".
        val nettoye = artiste.lowercase(Locale.ROOT)
            .replace(NON_ALNUM, " ").replace(BLANCS, " ").trim()
        return nettoye in ARTISTES_GENERIQUES
    }

    /** Le nom de fichier, sans l'extension. */
    private fun base(f: FicheBiblio): String = f.nom.replace(EXTENSION, "").trim()

    /**
     * Le nom de fichier dit autre chose que les tags : ni dans l'ordre
     * artiste/titre, ni inversé, il ne ressemble à ce que portent les tags.
     */
    fun conflit(f: FicheBiblio): Boolean {
        if (artisteGenerique(f.artiste) || f.titre.isBlank()) return false
        // Un titre qui n'est que le nom du fichier ne contredit rien.
        if (f.titre.trim() == base(f)) return false
        // A name that cannot be split into artist and title gives nothing to compare, so it is
        // never a conflict.
        val (fichierArtiste, fichierTitre) = RangementMusique.analyserNom(f.nom) ?: return false
        val ecart = minOf(
            ScoreTags.similarite(fichierTitre, f.titre) ?: 1.0,
            ScoreTags.similarite(fichierArtiste, f.artiste) ?: 1.0,
        )
        // Artiste et titre peuvent être inversés dans le nom de fichier.
        val croise = minOf(
            ScoreTags.similarite(fichierTitre, f.artiste) ?: 0.0,
            ScoreTags.similarite(fichierArtiste, f.titre) ?: 0.0,
        )
        // A missing similarity counts as a match in the straight reading (1.0) but as a mismatch
        // in the crossed one (0.0). A conflict needs both readings below 0.5, so straight 0.3 with
        // crossed 0.8 is no conflict.
        return maxOf(ecart, croise) < SEUIL_CONFLIT
    }

    /** Le titre ne vaut rien : absent, nom de fichier nu, mentions ou id vidéo. */
    fun titreDouteux(f: FicheBiblio): Boolean {
        val titre = f.titre.trim()
        return titre.isEmpty() || titre == base(f) ||
            MENTIONS.containsMatchIn(titre) || ID_VIDEO.containsMatchIn(titre)
    }

    /**
     * Les défauts de cette fiche, dans un ordre fixe.
     * [doublon] vient du calcul global des groupes ; [identifie] = la fiche est
     * connue comme déjà soignée, elle n'a alors aucun défaut.
     */
    fun raisons(
        f: FicheBiblio,
        doublon: Boolean = false,
        identifie: Boolean = false,
    ): Set<RaisonFichierAIdentifier> {
        // A file known as already cared for has no reasons at all, duplicate included.
        if (identifie) return emptySet()
        val trouvees = mutableSetOf<RaisonFichierAIdentifier>()
        val titre = f.titre.trim()
        if (artisteGenerique(f.artiste)) trouvees += RaisonFichierAIdentifier.SANS_ARTISTE
        // Un titre vide ou égal au nom de fichier n'est pas un vrai titre.
        if (titre.isEmpty() || titre == base(f)) trouvees += RaisonFichierAIdentifier.SANS_TITRE
        if (conflit(f)) trouvees += RaisonFichierAIdentifier.CONFLIT
        // The video id is searched in both file name and title, the Topic suffix in the artist,
        // the Topic pattern in the file name.
        if (ID_VIDEO.containsMatchIn(base(f)) || ID_VIDEO.containsMatchIn(titre) ||
            TOPIC.containsMatchIn(f.artiste) || TOPIC_NOM.containsMatchIn(base(f))
        ) trouvees += RaisonFichierAIdentifier.NOM_NEWPIPE
        if (MENTIONS.containsMatchIn(titre)) trouvees += RaisonFichierAIdentifier.MENTIONS
        if (doublon) trouvees += RaisonFichierAIdentifier.DOUBLON
        if (f.album.isBlank()) trouvees += RaisonFichierAIdentifier.SANS_ALBUM
        if (f.annee == null) trouvees += RaisonFichierAIdentifier.SANS_ANNEE
        if (!f.pochette) trouvees += RaisonFichierAIdentifier.SANS_POCHETTE
        // mutableSetOf keeps insertion order, so the reasons come out in the order of the checks
        // above.
        return trouvees
    }

    /** Les ids des doublons évincés (tous sauf le gardé de chaque groupe). */
    fun doublons(fiches: List<FicheBiblio>): Set<Long> =
        Doublons.groupes(fiches).flatMap { g ->
            g.fiches.map { it.id }.filter { it != g.garder }
        }.toSet()

    /**
     * La liste à identifier. [fiches] porte le `vu` (date d'indexation) de
     * chaque fiche. [identifies] = les fiches connues comme déjà soignées :
     * elles quittent la liste sans attendre le prochain scan.
     */
    fun liste(
        fiches: List<Pair<FicheBiblio, Long>>,
        etats: Map<Long, EtatFichierAIdentifier>,
        filtre: FiltreFichiersAIdentifier = FiltreFichiersAIdentifier.TOUT,
        maintenantS: Long = 0L,
        identifies: Set<Long> = emptySet(),
    ): List<FichierAIdentifier> {
        val fichesBiblio = fiches.map { it.first }
        // Duplicate groups are computed on every fiche, before ignored or corrected ones are
        // filtered out, so the copy a group keeps may be one that never appears in the list.
        val multiples = doublons(fichesBiblio)
        return fiches.asSequence()
            // Les fichiers ignorés ou corrigés ne reviennent pas.
            .filter { (f, _) -> etats[f.id] != EtatFichierAIdentifier.IGNORE && etats[f.id] != EtatFichierAIdentifier.CORRIGE }
            .map { (f, vu) -> FichierAIdentifier(f.id, raisons(f, f.id in multiples, f.id in identifies), vu) }
            .filter { it.raisons.isNotEmpty() }
            .filter {
                // NOUVEAUX keeps an elapsed time from 0 to 604800 s. A vu later than maintenantS
                // is dropped, and with the default maintenantS of 0 only vu values from -604800 to
                // 0 pass.
                when (filtre) {
                    FiltreFichiersAIdentifier.TOUT -> true
                    FiltreFichiersAIdentifier.SANS_ARTISTE ->
                        RaisonFichierAIdentifier.SANS_ARTISTE in it.raisons
                    FiltreFichiersAIdentifier.SANS_POCHETTE ->
                        RaisonFichierAIdentifier.SANS_POCHETTE in it.raisons
                    // Vus depuis au plus une semaine.
                    FiltreFichiersAIdentifier.NOUVEAUX -> maintenantS - it.vu in 0..NOUVEAU_S
                    // Album, année et pochette (gravité 1) relèvent de « Corriger les albums ».
                    FiltreFichiersAIdentifier.A_CORRIGER -> it.raisons.any { r -> r.gravite > 1 }
                }
            }
            // Les plus graves d'abord, puis les plus récents.
            .sortedWith(
                compareByDescending<FichierAIdentifier> { it.gravite }
                    .thenByDescending { it.vu }
                    // Départage par id : l'ordre reste stable d'un appel à l'autre.
                    .thenBy { it.id },
            )
            .toList()
    }

    /**
     * La fiche prête au rangement : l'artiste n'est repris que s'il n'est pas
     * générique, le titre que s'il n'est pas douteux.
     */
    fun aRanger(f: FicheBiblio, dossier: String, suivi: Boolean): FichierARanger =
        FichierARanger(
            id = f.id,
            nom = f.nom,
            dossier = dossier,
            artiste = if (artisteGenerique(f.artiste)) "" else NettoyageFichiers.artiste(f.artiste),
            titre = if (titreDouteux(f)) "" else f.titre.trim(),
            annee = f.annee,
            suivi = suivi,
            album = f.album,
            piste = f.piste,
            disque = f.disque,
            artisteAlbum = f.artisteAlbum,
            anneeAlbum = f.anneeAlbum,
        )

    /**
     * La mise à jour de l'entrée après un passage de la liste — `null` pour ne
     * rien garder. Sans défaut, une entrée à identifier disparaît ; une entrée
     * ignorée ou corrigée est gardée, ses raisons vidées.
     */
    fun maj(
        avant: EntreeFichierAIdentifier?,
        id: Long,
        raisons: Set<RaisonFichierAIdentifier>,
        le: Long,
    ): EntreeFichierAIdentifier? = when {
        raisons.isEmpty() -> when {
            avant == null -> null
            // Ignored or corrected entries are kept even without reasons, so the list keeps
            // excluding them. The same instance comes back when its reasons are already empty.
            avant.etat == EtatFichierAIdentifier.IGNORE || avant.etat == EtatFichierAIdentifier.CORRIGE ->
                if (avant.raisons.isEmpty()) avant else avant.copy(raisons = emptySet())
            else -> null
        }
        avant == null -> EntreeFichierAIdentifier(id, raisons, EtatFichierAIdentifier.A_IDENTIFIER, le)
        // The date moves only when the reasons change; an unchanged set keeps the earlier le.
        avant.raisons != raisons -> avant.copy(raisons = raisons, le = le)
        else -> avant
    }

    /** Marque le fichier comme corrigé, en créant l'entrée au besoin, daté de [le]. */
    fun corrige(avant: EntreeFichierAIdentifier?, id: Long, le: Long): EntreeFichierAIdentifier =
        (avant ?: EntreeFichierAIdentifier(id, emptySet(), EtatFichierAIdentifier.CORRIGE, le))
            .copy(etat = EtatFichierAIdentifier.CORRIGE, le = le)

    /** Change l'état de l'entrée et l'horodate. */
    fun marquer(
        e: EntreeFichierAIdentifier,
        etat: EtatFichierAIdentifier,
        le: Long,
    ): EntreeFichierAIdentifier = e.copy(etat = etat, le = le)

    /** Les entrées en file, les plus récentes d'abord. */
    fun file(entrees: Collection<EntreeFichierAIdentifier>): List<EntreeFichierAIdentifier> =
        entrees.filter { it.enFile }.sortedByDescending { it.le }

    /**
     * Codes follow enum declaration order, so equal sets always encode to the same string.
     */
    fun encoder(r: Set<RaisonFichierAIdentifier>): String =
        RaisonFichierAIdentifier.entries.filter { it in r }.joinToString(",") { it.code }

    /**
     * Spaces around codes are tolerated; codes for which depuisCode gives null are dropped.
     */
    fun decoder(s: String): Set<RaisonFichierAIdentifier> =
        s.split(',').mapNotNull { RaisonFichierAIdentifier.depuisCode(it.trim()) }.toSet()
}
