package fr.talraria.acemymusic.coeur

import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Analyse pure des réponses MusicBrainz pour le contexte riche d'un morceau. */
object Morceaux {
    /** score MusicBrainz minimal d'un résultat de recherche pour être retenu. */
    const val SCORE_MIN = 90

    /** Écart de durée toléré (s) entre notre morceau et l'enregistrement MusicBrainz. */
    const val ECART_DUREE_S = 15

    /** Un résultat trouvé (infos non nulles) reste valable 90 j ; un échec seulement 30 j. */
    const val DUREE_TROUVE_S = 90L * 24 * 3600
    const val DUREE_INTROUVABLE_S = 30L * 24 * 3600

    const val RATTRAPAGE_MS = 5_000L

    /**
     * Only lowercase hex passes, so an uppercase identifier is treated as absent.
     */
    private val MBID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    private val ISRC = Regex("^[A-Z]{2}[A-Z0-9]{3}[0-9]{7}$")
    private val PAS_STUDIO =
        Regex("\\b(live|en direct|concert|remix|mix|acoustic|acoustique|demo|démo|instrumental|karaoke|version)\\b", RegexOption.IGNORE_CASE)

    /** Rôles intéressants (type de relation MusicBrainz → notre libellé). */
    val ROLES: Map<String, String> = mapOf(
        "producer" to "producteur",
        "mix" to "mixage",
        "engineer" to "ingenieur",
        "recording" to "ingenieur",
        "composer" to "compositeur",
        "lyricist" to "auteur",
        "writer" to "auteur",
        "librettist" to "auteur",
    )

    // URL MusicBrainz.
    fun urlRecording(mbid: String) = "https://musicbrainz.org/ws/2/recording/$mbid?inc=artist-rels+work-rels+isrcs&fmt=json"

    fun urlWork(id: String) = "https://musicbrainz.org/ws/2/work/$id?inc=artist-rels&fmt=json"

    fun urlRelease(mbid: String) = "https://musicbrainz.org/ws/2/release/$mbid?inc=labels&fmt=json"

    /** Les parutions officielles portant l'enregistrement, avec leurs groupes de parution et leurs crédits d'artiste (au plus 100). */
    fun urlParutions(mbid: String) = "https://musicbrainz.org/ws/2/release?recording=$mbid&inc=release-groups+artist-credits&status=official&limit=100&fmt=json"

    /** Complète [i] avec la parution [p] (id, groupe, titre, année, type), en gardant les valeurs connues à défaut. */
    fun avecParution(i: InfosMorceau, p: JsonObject?): InfosMorceau {
        // Without a release, the infos are returned unchanged.
        if (p == null) return i
        val rg = p["release-group"]?.objet()
        return i.copy(
            release = p.texte("id")?.takeIf { it.matches(MBID) } ?: i.release,
            releaseGroup = rg.texte("id")?.takeIf { it.matches(MBID) } ?: i.releaseGroup,
            album = p.texte("title")?.trim()?.take(200)?.takeIf { it.isNotEmpty() } ?: i.album,
            annee = Parutions.annee(p) ?: i.annee,
            typeParution = Parutions.type(p) ?: i.typeParution,
        )
    }

    /** Le lien public MusicBrainz d'un morceau (infos générales). */
    fun lienRecording(mbid: String) = "https://musicbrainz.org/recording/$mbid"

    /** Le lien public MusicBrainz d'une parution (infos générales). */
    fun lienRelease(mbid: String) = "https://musicbrainz.org/release/$mbid"

    /** faut-il (re)chercher MusicBrainz pour ce morceau maintenant ? (entrée absente, règle antérieure, ou trop ancien). */
    fun aChercher(e: EntreeMorceau?, maintenantS: Long): Boolean {
        // An absent entry, or one whose `regle` is below 2, is always searched again, whatever its
        // age.
        if (e == null || e.regle < 2) return true
        // A found entry expires after 7_776_000 s and a miss after 2_592_000 s. A miss recorded at
        // `le` = 0 is due again from 2_592_000.
        val ttl = if (e.infos != null) DUREE_TROUVE_S else DUREE_INTROUVABLE_S
        return (maintenantS - e.le) >= ttl
    }

    private fun annee(date: String?): Int? = date?.take(4)?.toIntOrNull()?.takeIf { it in 1900..2100 }

    /**
     * Parmi les enregistrements MusicBrainz, choisit le vrai `recording` de l'album/CD + l'ISRC.
     * Critères durs (sinon null) : score ≥ [SCORE_MIN], artiste concordant, durée à ±[ECART_DUREE_S]s
     * de [dureeS] (si connue), et — sauf si le titre parle de live/remix/etc. — pas de version live/
     * remix/instrumental/karaoké/acoustique/démo. Retient le premier enregistrement qui passe, dans l'ordre de la réponse.
     */
    fun choisir(texte: String, artiste: String, titre: String, dureeS: Int? = null): InfosMorceau? {
        // Le groupe de parution d'une parution.
        fun rg(parution: JsonObject): JsonObject? = parution["release-group"]?.objet()

        // An unreadable response or one without `recordings` gives null. An empty list falls
        // through the loop to the final null.
        val candidats = analyser(texte)?.objet()?.get("recordings")?.liste()?.mapNotNull { it.objet() } ?: return null
        val artisteAttendu = Correspondance.artistes(artiste)
        // When the requested title itself contains a live/remix word, the studio filter below is
        // turned off for every candidate.
        val titreDemandeLive = PAS_STUDIO.containsMatchIn(titre) // si l'utilisateur joue explicitement un live/remix, on n'écarte pas ces versions
        for (o in candidats) {
            // A missing score counts as 0, so the candidate is always rejected.
            if ((o.entier("score")?.toInt() ?: 0) < SCORE_MIN) continue
            val mbid = o.texte("id")?.takeIf { it.matches(MBID) } ?: continue
            val nomsArtiste = o["artist-credit"]?.liste().orEmpty().joinToString(" ") { it.objet().texte("name") ?: "" }
            val a = Correspondance.artistes(nomsArtiste)
            // An artist is rejected only when both sides give names and no expected name equals,
            // contains or is contained in a credited name. If either side is empty, the check
            // passes.
            if (artisteAttendu.isNotEmpty() && a.isNotEmpty() && artisteAttendu.none { x -> a.any { y -> y == x || y.contains(x) || x.contains(y) } }) continue
            // MusicBrainz gives the length in milliseconds, and integer division truncates it:
            // 202_900 ms becomes 202 s. A value outside 1..3600 s counts as unknown.
            val dureeMb = o.entier("length")?.let { (it / 1000).toInt() }?.takeIf { it in 1..3600 }
            // The duration filter applies only when both durations are known. At 200 s against 216
            // s the gap is 16, so the candidate is rejected; 215 s passes.
            if (dureeS != null && dureeMb != null && abs(dureeS - dureeMb) > ECART_DUREE_S) continue
            if (!titreDemandeLive) {
                if (PAS_STUDIO.containsMatchIn(o.texte("disambiguation") ?: "")) continue
                if (PAS_STUDIO.containsMatchIn(o.texte("title") ?: "")) continue
            }
            val parution = Parutions.choisir(o, artiste, titre) // parution canonique (album/CD) de l'enregistrement
            // Hyphens are removed before the pattern check, so "US-AB1-23-45678" becomes
            // "USAB12345678". The first value that matches wins.
            val isrc = o["isrcs"]?.liste()?.mapNotNull { (it as? JsonPrimitive)?.content?.replace("-", "") }?.firstOrNull { it.matches(ISRC) }
            // `.trim()` AVANT `.take(200)` : le plafond de 200 car. porte sur la chaîne nettoyée.
            return InfosMorceau(
                mbid = mbid,
                release = parution.texte("id")?.takeIf { it.matches(MBID) },
                releaseGroup = parution?.let { rg(it).texte("id") }?.takeIf { it.matches(MBID) },
                album = parution.texte("title")?.trim()?.take(200)?.takeIf { it.isNotEmpty() },
                annee = parution?.let { Parutions.annee(it) },
                dureeS = dureeMb,
                isrc = isrc,
                score = (o.entier("score")?.toInt() ?: 0).coerceIn(0, 100),
                typeParution = parution?.let { Parutions.type(it) },
                // Le crédit d'artiste du recording (noms et liaisons, ex. « X feat. Y »).
                artisteMb = o["artist-credit"]?.liste().orEmpty().joinToString("") { c -> (c.objet().texte("name") ?: "") + (c.objet().texte("joinphrase") ?: "") }.trim().take(200).takeIf { it.isNotEmpty() },
                titreMb = o.texte("title")?.trim()?.take(200)?.takeIf { it.isNotEmpty() }, // titre canonique MusicBrainz
            )
        }
        return null
    }

    /** Relations d'artiste → crédits (rôle de [ROLES], nom, mbid de l'artiste) ; les relations sans rôle connu, sans artiste ou sans nom sont écartées une à une. */
    private fun credits(relations: List<JsonObject>): List<Credit> = relations.mapNotNull { r ->
        // `type` non mappé, artiste absent ou nom vide → relation écartée.
        val role = ROLES[r.texte("type")] ?: return@mapNotNull null
        val artiste = r["artist"]?.objet() ?: return@mapNotNull null
        // The name is trimmed before the 200-character cap, and a blank name drops the relation.
        val nom = artiste.texte("name")?.trim()?.take(200)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        Credit(role, nom, artiste.texte("id")?.takeIf { it.matches(MBID) })
    }

    /**
     * Lit la réponse `/ws/2/recording/{mbid}?inc=artist-rels+work-rels+isrcs` → crédits ([ROLES]) + ISRC (de ce
     * recording) + ids des œuvres liées.
     */
    fun lireRecording(texte: String): Triple<List<Credit>, String?, List<String>> {
        // An unreadable response gives no credits, no ISRC and no works.
        val o = analyser(texte)?.objet() ?: return Triple(emptyList(), null, emptyList())
        val relations = o["relations"]?.liste()?.mapNotNull { it.objet() }.orEmpty()
        // This follows the same normalisation as `choisir`: hyphens are removed, and the first
        // code matching [ISRC] is kept.
        val isrc = o["isrcs"]?.liste()?.mapNotNull { (it as? JsonPrimitive)?.content?.replace("-", "") }?.firstOrNull { it.matches(ISRC) }
        // Œuvres : filtrées une à une (un work sans id valide n'écarte pas les autres).
        val worksMbid = relations.filter { it.texte("target-type") == "work" }.mapNotNull { it["work"]?.objet().texte("id") }.filter { it.matches(MBID) }.distinct()
        val artistes = credits(relations.filter { it.texte("target-type") == "artist" }) // même table que lireWork
        return Triple(artistes, isrc, worksMbid)
    }

    /** Lit la réponse `/ws/2/work/{id}?inc=artist-rels` → les crédits d'artiste (même table [ROLES]) de l'œuvre sous-jacente. */
    fun lireWork(texte: String): List<Credit> {
        val o = analyser(texte)?.objet()
        val relations = o?.get("relations")?.liste()?.mapNotNull { it.objet() }.orEmpty()
        return credits(relations.filter { it.texte("target-type") == "artist" }) // même table que lireRecording
    }

    /** Lit la réponse `/ws/2/release/{mbid}?inc=labels` → (label, pays en code à 2 lettres). */
    fun lireRelease(texte: String): Pair<String?, String?> {
        // An unreadable response gives neither label nor country.
        val o = analyser(texte)?.objet() ?: return null to null
        // `.trim()` AVANT `.take(200)` : le plafond s'applique à la chaîne nettoyée.
        val label = o["label-info"]?.liste()?.firstNotNullOfOrNull { it.objet()?.get("label")?.objet().texte("name") }
            ?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
        // The code is uppercased before matching, so "fr" becomes "FR". Anything other than
        // exactly two letters gives null.
        val pays = o.texte("country")?.uppercase()?.takeIf { it.matches(Regex("^[A-Z]{2}$")) }
        return label to pays
    }

    /**
     * Compose le contexte final à partir des lectures optionnelles —
     * l'ISRC (celui déjà connu, sinon celui du recording) + les crédits dédupliqués par rôle et nom (recording puis
     * works), plafonnés à 30 + le label et le pays (de la parution, sinon ceux déjà connus).
     */
    fun completer(i: InfosMorceau, recording: Triple<List<Credit>, String?, List<String>>?, works: List<List<Credit>>, release: Pair<String?, String?>?): InfosMorceau {
        // A known ISRC is kept over the recording's one. For label and country, the release values
        // win, and each falls back on its own when null.
        val isrc = i.isrc ?: recording?.second
        val label = release?.first ?: i.label
        val pays = release?.second ?: i.pays
        val tous = (recording?.first.orEmpty()) + works.flatten()
        // The first occurrence of each role and name is kept, so recording credits win over work
        // credits. The cap of 30 applies after deduplication.
        val credits = tous.distinctBy { it.role + "|" + it.nom }.take(30)
        return i.copy(isrc = isrc, label = label, pays = pays, credits = credits)
    }

    /**
     * Ligne de contexte propre à poser sous l'illustration du morceau, ou null s'il n'y a rien d'utile.
     * Ex. « Short n' Sweet (2024) · Atlantic Records · 3:22 · Produit par Charlie Puth · Écrit par … ».
     */
    fun ligne(i: InfosMorceau): String? {
        // Les noms des crédits d'un rôle, dédupliqués, max 3 (rendu « Produit par A, B »).
        fun noms(role: String): String? =
            i.credits.filter { it.role == role }.map { it.nom }.distinct().take(3).joinToString(", ").ifEmpty { null }

        // This gives "Album (2024)", or the year alone when there is no album. Null parts are
        // dropped before joining.
        val parties = listOfNotNull(
            i.album?.let { "$it${i.annee?.let { y -> " ($y)" } ?: ""}" } ?: i.annee?.toString(),
            i.label,
            i.dureeS?.let { d -> "%d:%02d".format(d / 60, d % 60) },
            noms("producteur")?.let { "Produit par $it" },
            noms("compositeur")?.let { "Composé par $it" },
            noms("auteur")?.let { "Écrit par $it" },
        )
        // When every part is null, the joined string is empty and the result is null.
        return parties.joinToString(" · ").takeIf { it.isNotEmpty() }
    }
}
