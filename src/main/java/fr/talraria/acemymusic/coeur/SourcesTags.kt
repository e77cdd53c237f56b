package fr.talraria.acemymusic.coeur

/**
 * Couche « données » de la détection des tags : encodage des requêtes, propositions unifiées,
 * nettoyage local, tri et agrégation des sources. Le réseau est injecté (`lire`).
 */
object SourcesTags {
    const val PROPOSITIONS_MAX = 12
    const val ID_LIBRE = "libre-de-droits"
    const val DELAI_SOURCE_MS = 25_000L

    fun userAgent(version: String): String = MusicBrainz.userAgent(version)

    /**
     * Percent-encodes the UTF-8 bytes: ASCII letters, digits and _.-~ stay, space becomes '+',
     * anything else becomes uppercase %XX. Example: "é b" gives "%C3%A9+b".
     */
    fun encoder(v: String): String {
        val sb = StringBuilder()
        for (b in v.encodeToByteArray()) {
            // Byte is signed in Kotlin, so masking gives 0..255; without it a non-ASCII byte would
            // index the hex table with a negative value.
            val c = b.toInt() and 0xFF
            if (c in 65..90 || c in 97..122 || c in 48..57 || c.toChar() in "_.-~") sb.append(c.toChar())
            else if (c == 32) sb.append('+')
            else sb.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[b.toInt() and 0x0F])
        }
        return sb.toString()
    }

    /**
     * Each key and value is encoded separately, so '&' and '=' inside them cannot split pairs.
     * Example: [("q", "a&b")] gives "q=a%26b".
     */
    internal fun parametres(p: List<Pair<String, String>>): String =
        p.joinToString("&") { encoder(it.first) + "=" + encoder(it.second) }

    private val ID_NEWPIPE = Regex("\\s*\\[[A-Za-z0-9_-]{6,20}\\]\\s*$")
    private val MENTIONS = Regex(
        "(?i)[\\s\\p{Z}]*[(\\[](?:official[\\s\\p{Z}]+)?(?:hd[\\s\\p{Z}]+|hq[\\s\\p{Z}]+|4k[\\s\\p{Z}]+)?" +
                "(?:music[\\s\\p{Z}]+)?(?:video|vid[ée]o|audio|visuali[sz]er|lyrics?|lyric\\s+video|" +
                "clip(?:\\s+officiel)?|paroles|hd|hq|4k)" +
                "(?:\\s+officiel(?:le)?)?[)\\]]"
    )

    /** Nettoie le bruit d'un titre YouTube/NewPipe (identifiant entre crochets, mentions « official video »…). */
    fun nettoyerTitre(titre: String?): String {
        // The bracketed identifier is anchored at the end, so it is removed before the mentions.
        // Example: "Chanson (Official Video) [abc123XYZ]" gives "Chanson".
        val net = MENTIONS.replace(ID_NEWPIPE.replace(titre ?: "", ""), "").trim()
        // If cleaning removes everything, the original title is kept; null gives "".
        return net.ifEmpty { titre ?: "" }
    }

    private val ANNEE = Regex("^\\s*(\\d{4})")
    private val DUREE = Regex("^\\s*(?:(\\d+):)?(\\d{1,2}):(\\d{2})\\s*$")

    /**
     * Only four digits at the very start count. Example: "1999-05-01" gives 1999; years outside
     * 1000..2100 give null.
     */
    fun annee(date: Any?): Int? = ANNEE.find(JsonTags.texte(date).orEmpty())?.groupValues?.get(1)?.toInt()?.takeIf { it in 1000..2100 }
    /**
     * Hours are optional and seconds must have two digits. Example: "1:02:03" gives 3723 and
     * "3:45" gives 225; anything else gives null.
     */
    fun dureeTexte(t: Any?): Int? = DUREE.find(JsonTags.texte(t).orEmpty())?.let {
        val h = it.groupValues[1].ifEmpty { "0" }.toInt()
        h * 3600 + it.groupValues[2].toInt() * 60 + it.groupValues[3].toInt()
    }

    /** Proposition commune à toutes les sources : score borné à 0..100, pondéré puis plafonné ; null sans titre. */
    fun proposition(
        source: SourceTags, ident: Any?, brut: Map<ChampTag, Any?>, requete: RequeteTags,
        duree: Double? = null, score: Int? = null, via: ViaTags = ViaTags.TEXTE,
        pochette: String? = null, lien: String? = null, pochetteSecours: String? = null,
        identifiants: Identifiants = Identifiants.VIDE,
    ): PropositionTags? {
        val champs = ChampsTags.tolerant(brut)
        // Artiste de l'album réduit à l'artiste principal (toutes sources).
        val norm = champs.copy(artisteAlbum = ScoreTags.artistePrincipal(champs.artisteAlbum))
        val titre = norm.titre
        // Without a title no proposition is built, whatever the score.
        if (titre.isNullOrEmpty()) return null
        // An explicit score replaces the text score, and either is clamped before weighting.
        val base = (score ?: ScoreTags.scoreTexte(requete, norm, duree)).coerceIn(0, 100)
        val sc = CoherenceTags.plafonner(
            CoherenceTags.ponderer(base, requete, norm.titre, norm.artiste, duree), requete, norm.artiste
        )
        // The identifier is cut to 80 characters, a zero duration counts as unknown, and only
        // https links are kept.
        return PropositionTags(
            source, JsonTags.texte(ident)?.take(80) ?: "None", sc, via, norm,
            duree = duree?.let { if (it == 0.0) null else it.toInt() },
            pochetteUrl = pochette?.takeIf { it.startsWith("https://") },
            lien = lien?.takeIf { it.startsWith("https://") },
            pochetteSecours = pochetteSecours?.takeIf { it.startsWith("https://") && it != pochette },
            autreArtiste = CoherenceTags.autreArtiste(requete, norm.artiste),
            alerte = CoherenceTags.alerte(via, requete, norm.artiste, duree),
            identifiants = identifiants,
        )
    }

    /** Tri : artiste concordant d'abord, puis durée cohérente, puis propositions par le son
     *  (compilations après), puis score décroissant, puis ordre des sources. Borné à PROPOSITIONS_MAX. */
    fun trier(props: List<PropositionTags>, dureeFichierS: Double? = null): List<PropositionTags> =
        props.sortedWith(
            compareBy<PropositionTags>(
                { it.autreArtiste },
                { dureeDifferente(it, dureeFichierS) },
                { !parLeSon(it) },
                { parLeSon(it) && Nommage.compilation(it.champs.artisteAlbum) },
                { -it.score },
                { it.source.ordinal },
            ),
        ).take(PROPOSITIONS_MAX)

    /** Proposition trouvée par l'empreinte, sans alerte ni autre artiste. */
    fun parLeSon(p: PropositionTags): Boolean =
        p.via == ViaTags.EMPREINTE && p.alerte == null && !p.autreArtiste

    /** Durée jugée différente de celle du fichier par CoherenceTags.niveauDuree. */
    fun dureeDifferente(p: PropositionTags, dureeFichierS: Double?): Boolean =
        CoherenceTags.niveauDuree(p.duree?.toDouble(), dureeFichierS) == "differente"

    /** État par source : hors ligne, la source est signalée indisponible ; Discogs exige son jeton. */
    fun etat(source: SourceTags, jetonDiscogs: Boolean, horsLigne: Boolean = false): EtatSourceTags = when {
        // Offline is checked first, so it outranks a missing Discogs token.
        horsLigne -> EtatSourceTags(source, false, "hors ligne")
        source == SourceTags.DISCOGS && !jetonDiscogs ->
            EtatSourceTags(source, false, "sans jeton Discogs (Réglages → Reconnaissance)")
        else -> EtatSourceTags(source, true)
    }

    /** Interroge UNE source ; `lire(url)` effectue la requête. */
    fun chercher(source: SourceTags, requete: RequeteTags, lire: (String) -> String?): List<PropositionTags> =
        when (source) {
            SourceTags.MUSICBRAINZ -> MusicBrainzTags.chercher(requete, lire)
            SourceTags.DISCOGS -> DiscogsTags.chercher(requete, lire)
            SourceTags.THEAUDIODB -> TheAudioDbTags.chercher(requete, lire)
            SourceTags.NETTOYAGE -> emptyList() // local : voir nettoyage()
        }

    /** Propositions locales tirées des tags actuels et du nom de fichier : libre de droits d'abord,
     *  puis artiste/titre/n°piste/disque nettoyés. */
    fun nettoyage(actuels: ChampsTags, nomFichier: String): List<PropositionTags> =
        libreDeDroits(actuels, nomFichier) +
        NettoyageFichiers.propositions(
            actuels.artiste, actuels.titre, actuels.genre,
            nomFichier, actuels.piste, actuels.disque,
        ).map { p ->
            PropositionTags(
                SourceTags.NETTOYAGE, p.id, 0, ViaTags.TEXTE,
                ChampsTags.tolerant(mapOf(
                    ChampTag.ARTISTE to p.artiste, ChampTag.TITRE to p.titre,
                    ChampTag.PISTE to p.piste, ChampTag.DISQUE to p.disque,
                )), null, null, null, p.effacer,
            )
        }

    /**
     * Hors stock libre, complète les changements par l'identité artiste/titre déduite du nom de
     * fichier ; un titre identique à l'actuel est retiré des changements.
     */
    fun avecNettoyageCommun(
        t: LibresDeDroits.Tags, c: Map<ChampTag, String>, nomFichier: String, libre: Boolean,
    ): Map<ChampTag, String> {
        // Free stock changes are returned untouched.
        if (libre) return c
        val (a, ti) = NettoyageFichiers.identite(
            c[ChampTag.ARTISTE] ?: t.artiste, c[ChampTag.TITRE] ?: t.titre, nomFichier,
        )
        val out = c.toMutableMap()
        if (a.isNotEmpty() && a != t.artiste.trim()) out[ChampTag.ARTISTE] = a
        // A title equal to the current one is dropped from the changes, so no no-op edit is
        // proposed.
        if (ti.isNotEmpty()) if (ti != t.titre.trim()) out[ChampTag.TITRE] = ti else out.remove(ChampTag.TITRE)
        return out
    }

    /** Proposition « libre de droits », calculée localement ; vide sans changement. */
    fun libreDeDroits(actuels: ChampsTags, nomFichier: String): List<PropositionTags> {
        val t = LibresDeDroits.Tags(
            titre = actuels.titre.orEmpty(), artiste = actuels.artiste.orEmpty(),
            artisteAlbum = actuels.artisteAlbum.orEmpty(), album = actuels.album.orEmpty(),
            genre = actuels.genre.orEmpty(), licence = actuels.licence.orEmpty(),
        )
        val changements = LibresDeDroits.changements(t, nomFichier)
        if (changements.isEmpty()) return emptyList()
        val corrigees = avecNettoyageCommun(
            t, changements, nomFichier, LibresDeDroits.detecter(t, nomFichier).libre,
        )
        // Can be empty here because the common cleaning may drop the only change.
        if (corrigees.isEmpty()) return emptyList()
        return listOf(
            PropositionTags(
                SourceTags.NETTOYAGE, ID_LIBRE, 0, ViaTags.TEXTE, ChampsTags.tolerant(corrigees),
                null, null, null,
            ),
        )
    }

    /** Agrège les sources disponibles, l'une après l'autre : une source qui échoue garde son motif
     *  sans bloquer les autres ; résultat trié et borné, avec les alertes d'empreinte du fichier. */
    fun rechercher(
        requete: RequeteTags,
        etats: List<EtatSourceTags>,
        lire: (SourceTags, String) -> String?,
    ): ResultatTags {
        val trouvees = mutableListOf<PropositionTags>()
        // Sources are queried one after another in the order of etats; unavailable ones are
        // returned unchanged.
        val etatsFinaux = etats.map { e ->
            if (!e.disponible) return@map e
            try {
                // Binds the source so the per-source query receives a one-argument reader.
                val r = chercher(e.source, requete) { lire(e.source, it) }
                trouvees += r
                e.copy(n = r.size)
            } catch (ex: Exception) {
                // A null message falls back to the exception class name; the reason is cut to 200
                // characters.
                e.copy(message = (ex.message ?: ex.javaClass.simpleName).take(200))
            }
        }
        return ResultatTags(trier(trouvees), etatsFinaux, CoherenceTags.alertesEmpreinte(requete.empreinte))
    }
}
