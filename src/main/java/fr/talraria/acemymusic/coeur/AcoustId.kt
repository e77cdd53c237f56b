package fr.talraria.acemymusic.coeur

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * AcoustID — **reconnaît une musique à son contenu** : empreinte acoustique de l'audio
 * (chromaprint) -> `api.acoustid.org/v2/lookup`. Retrouve le morceau même sans tags ni nom de
 * fichier exploitables.
 *
 * Ce fichier est le **noyau pur** : requête (corps `meta`, encodage, cache) et analyse de la réponse
 * (status, erreurs typées, limite de débit transitoire), sans rien d'Android.
 */
object AcoustId {

    /** Point d'entrée de la recherche par empreinte. */
    const val URL = "https://api.acoustid.org/v2/lookup"

    /**
     * `meta` demandé : enregistrements, groupes de parutions, parutions, nombre de **sources**
     * (soumissions d'empreintes, pour la part de chaque proposition) et réponse compressée.
     */
    const val META = "recordings releasegroups releases sources compress"

    /** Nombre maximal de requêtes par seconde. */
    const val REQUETES_PAR_SECONDE = 3

    /** Page d'obtention d'une **clé d'application** (celle collée dans les réglages). */
    const val AIDE = "https://acoustid.org/new-application"

    /** Durée de vie du cache : 30 jours. */
    const val DUREE_CACHE_MS = 30L * 24 * 3_600_000

    /** Message montré quand aucune clé n'est saisie : l'empreinte est **calculée**, l'absence de
     *  réponse n'est pas « morceau inconnu ». */
    const val MESSAGE_SANS_CLE =
        "Aucune clé AcoustID : l'empreinte est calculée, mais pas cherchée. Saisissez votre clé " +
            "d'application dans Réglages › Reconnaissance et identification."

    /**
     * Message montré quand la clé saisie est refusée : il faut une **clé d'application**, pas une
     * clé d'utilisateur.
     */
    const val MESSAGE_CLE_REFUSEE =
        "Clé AcoustID refusée : il faut une clé d'application (pas une clé d'utilisateur), à " +
            "saisir dans Réglages › Reconnaissance et identification."

    /**
     * Nettoie la clé collée dans le champ des réglages : retrait des blancs, **des caractères de
     * contrôle** et des caractères invisibles (espace insécable, largeur nulle, BOM) qu'un
     * copier/coller emporte souvent.
     */
    fun nettoyerCle(cle: String): String =
        cle.filterNot { it.isWhitespace() || it.isISOControl() || it in "\u00A0\u200B\u200C\u200D\u2060\uFEFF" }

    /**
     * Corps de la requête `lookup` (form-urlencoded) :
     * `client=<clé>&duration=<s>&fingerprint=<empreinte>&meta=<META>&format=json`.
     */
    fun corps(cle: String, dureeS: Int, empreinte: String): String =
        listOf(
            "client" to nettoyerCle(cle),
            "duration" to dureeS.toString(),
            "fingerprint" to empreinte,
            "meta" to META,
            "format" to "json",
        ).joinToString("&") { (k, v) -> "$k=${UrlOutils.encoder(v)}" }

    /** Clé de cache : durée + hash SHA-256 de l'empreinte (deux empreintes égales ⇒ un seul lookup
     *  pour tous les doublons du morceau). */
    fun cleCache(dureeS: Int, empreinte: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest(empreinte.toByteArray(Charsets.US_ASCII))
        // The result is the duration, a colon and always 64 hex digits, for example "215:" plus
        // the digest. The same fingerprint with another duration gets its own entry.
        return "$dureeS:" + h.joinToString("") { "%02x".format(it) }
    }

    // ── Réponse (lecture tolérante : ignorer les clés inconnues, interpréter ce qu'on connaît) ──

    /**
     * Interprète la réponse du `lookup` : code 0 → injoignable ; **429**, ou `503` avec
     * `Retry-After` → limite de débit **transitoire** ; sinon lecture du corps, gardée pour un
     * succès 2xx ou pour un corps JSON lisible sans proposition, à défaut erreur HTTP.
     */
    fun interpreter(r: ReponseHttp): ResultatAcoustid = when {
        // Branches are tested in order. A non-2xx body is kept only when it is a JSON object that
        // does not read as Trouve, so a protocol error can still become CleRefusee. A non-2xx "ok"
        // body becomes an HTTP error.
        r.code == 0 -> ResultatAcoustid.Erreur("AcoustID injoignable (réseau absent ?).")
        // A 503 counts as a rate limit only with Retry-After; otherwise its body is read. A 429
        // without the header waits 60 s.
        r.code == 429 || (r.code == 503 && r.retryAfter != null) ->
            ResultatAcoustid.TropDeRequetes(r.retryAfter ?: 60)
        else -> analyser(r.corps).let { a ->
            // Un corps AcoustID lisible (même une erreur du protocole) garde sa lecture.
            if (r.code in 200..299 || (a !is ResultatAcoustid.Trouve && analyser0(r.corps) != null)) a
            else ResultatAcoustid.Erreur("AcoustID : HTTP ${r.code}")
        }
    }

    /**
     * Null when the body does not read as a JSON object. The same test is reused by interpreter.
     */
    private fun analyser0(corps: String): JsonObject? =
        fr.talraria.acemymusic.coeur.analyser(corps)?.objet()

    /** Lecture de la réponse. */
    fun analyser(corps: String): ResultatAcoustid {
        val racine = analyser0(corps) ?: return ResultatAcoustid.Erreur("AcoustID : réponse illisible.")

        // A missing or unknown status takes the error path. When error or code is absent, the code
        // is null, which maps to ERREUR and "erreur inconnue".
        if (racine.texte("status") != "ok") {
            val erreur = racine["error"]?.objet()
            val code = erreur.entier("code")
            return when (issueErreur(code)) {
                // Erreurs qui veulent dire « pas cette clé » : le rejeu ne sert à rien.
                IssueErreur.CLE_REFUSEE -> ResultatAcoustid.CleRefusee()
                // A rate limit reported in the body carries no Retry-After, so the wait is a fixed
                // 60 s.
                IssueErreur.TROP_DE_REQUETES -> ResultatAcoustid.TropDeRequetes(60)
                IssueErreur.REESSAYER -> ResultatAcoustid.Erreur("AcoustID indisponible pour l'instant : réessayez plus tard.")
                IssueErreur.ERREUR -> {
                    // The server message is cut to 120 characters.
                    val msg = erreur.texte("message")?.take(120) ?: "erreur ${code ?: "inconnue"}"
                    ResultatAcoustid.Erreur("AcoustID : $msg")
                }
            }
        }

        // status = "ok" — `results` absent = aucune empreinte connue.
        val propositions = buildList {
            // Non-object entries and results without a numeric score are skipped.
            for (resElt in (racine["results"] as? JsonArray).orEmpty()) {
                val res = resElt.objet() ?: continue
                val score = res.reel("score") ?: continue
                val idResultat = res.texte("id").orEmpty()
                val duResultat = mutableListOf<PropositionAcoustid>()
                for (recElt in (res["recordings"] as? JsonArray).orEmpty()) {
                    val rec = recElt.objet() ?: continue
                    // A recording needs a lowercase UUID and a non-blank title. Recordings
                    // returned without metadata produce no proposition.
                    val mbid = rec.texte("id")?.takeIf { MBID.matches(it) } ?: continue
                    val titre = rec.texte("title")?.trim()?.take(200)?.takeIf { it.isNotEmpty() } ?: continue
                    val artistes = (rec["artists"] as? JsonArray).orEmpty().mapNotNull { it.objet() }
                    val artistesNommes = artistes.filter { !it.texte("name").isNullOrEmpty() }
                    val artisteNoms = artistesNommes
                        .mapNotNull { it.texte("name")?.trim()?.take(200)?.takeIf { n -> n.isNotEmpty() } }
                    // Artiste affiché : noms recollés par leur `joinphrase`, à défaut « & » entre
                    // deux noms.
                    val artisteAffiche = artistesNommes.mapIndexed { i, a ->
                        val nom = a.texte("name").orEmpty()
                        // A non-empty joinphrase wins. Between names the fallback is " & ", and
                        // the last name gets nothing. So [A " feat. ", B] gives "A feat. B", and
                        // [A, B] gives "A & B". The final trim drops a trailing joinphrase.
                        val jointure = a.texte("joinphrase").orEmpty()
                            .takeIf { it.isNotEmpty() }
                            ?: if (i < artistesNommes.size - 1) " & " else ""
                        "$nom$jointure"
                    }.joinToString("").trim().take(200)
                    val groupes = (rec["releasegroups"] as? JsonArray).orEmpty().mapNotNull { it.objet() }
                    val groupeRetenu = choisirAlbum(groupes)
                    // Math.rint rounds half to even: 214.5 s gives 214, and 215.5 s gives 216. A
                    // zero or negative duration gives null.
                    val duree = rec.reel("duration")?.takeIf { it > 0 }?.let { Math.rint(it).toInt() }
                    val parutions = AppartenanceEmpreinte.parutions(rec)
                    val desambiguation = rec.texte("disambiguation").orEmpty().take(200)
                    val origine = AppartenanceEmpreinte.origine(parutions)
                    // At most 12 parutions are kept, the origin plus 11 others, compared by
                    // identity. nbParutions still counts them all.
                    val corpsLu = PropositionAcoustid(
                        mbid = mbid,
                        titre = titre,
                        artistes = artisteNoms,
                        album = groupeRetenu?.texte("title")?.trim()?.take(200),
                        annee = annee(rec, groupes),
                        score = score.coerceIn(0.0, 1.0),
                        acoustid = idResultat,
                        duree = duree,
                        // Origine d'abord, puis les autres parutions.
                        parutions = listOfNotNull(origine) + parutions.filter { it !== origine }.take(11),
                        parutionsTotal = parutions.size,
                        sources = rec.entier("sources")?.takeIf { it >= 0 }?.toInt(),
                        relegue = AppartenanceEmpreinte.relegue(titre, desambiguation, parutions),
                        desambiguation = desambiguation,
                        artisteAffiche = artisteAffiche,
                        // Rang du meilleur type de parution (le plus petit), 0 sans parution.
                        rangType = parutions.minOfOrNull { AppartenanceEmpreinte.rangType(it.type) } ?: 0,
                        artistesMbid = artistesNommes.mapNotNull { it.texte("id")?.takeIf { id -> MBID.matches(id) } },
                    )
                    duResultat.add(corpsLu)
                }

                // Part = sources de l'enregistrement, normalisée par le total des sources du résultat.
                val totalSources = duResultat.sumOf { it.sources ?: 0 }
                // Part is the recording's share of the result's sources. Sources 30 and 10 give
                // 0.75 and 0.25. When every count is null or zero, each recording gets 1/n. An
                // empty list never enters the loop, so nothing divides by zero.
                for (p in duResultat) {
                    val part = if (totalSources > 0) (p.sources?.toDouble() ?: 0.0) / totalSources
                    else 1.0 / duResultat.size
                    add(p.copy(part = part))
                }
            }
        }

        // The first sort exists only so that distinctBy keeps, for a recording listed under
        // several results, its copy with the best score × part. The second sort sets the final
        // order. For example, score 0.9 with part 0.5 gives 0.45, and score 0.6 with part 1.0
        // gives 0.6. The second copy wins the first sort, but after the second sort the 0.9
        // proposition comes first.
        val classees = propositions
            .sortedWith(
                compareBy<PropositionAcoustid> { -(it.score * it.part) }
                    .thenBy { -it.score }
                    .thenBy { it.mbid },
            )
            .distinctBy { it.mbid }
            // Sous-classement : les propositions reléguées passent APRÈS les autres, le score
            // décidant à l'intérieur de chaque moitié. Stable.
            .sortedWith(compareBy<PropositionAcoustid> { it.relegue }.thenByDescending { it.score }
                .thenByDescending { it.part }.thenBy { it.mbid })
        // An empty list is still Trouve. etatCourt then shows it as an unknown fingerprint rather
        // than as an error.
        return ResultatAcoustid.Trouve(classees)
    }

    /** Catégories d'erreur du protocole AcoustID. */
    enum class IssueErreur { CLE_REFUSEE, TROP_DE_REQUETES, REESSAYER, ERREUR }

    /** Traduction pure d'un code d'erreur AcoustID. */
    fun issueErreur(code: Long?): IssueErreur = when (code) {
        4L, 6L, 17L -> IssueErreur.CLE_REFUSEE
        14L -> IssueErreur.TROP_DE_REQUETES
        5L, 13L -> IssueErreur.REESSAYER
        else -> IssueErreur.ERREUR
    }

    /** Forme d'un MBID (UUID en minuscules). */
    private val MBID =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** Groupe retenu : le premier `type = Album` sans `secondarytypes`, à défaut le premier groupe. */
    private fun choisirAlbum(groupes: List<JsonObject>): JsonObject? =
        groupes.firstOrNull { it.texte("type") == "Album" && (it["secondarytypes"] as? JsonArray).isNullOrEmpty() }
            ?: groupes.firstOrNull()

    /** Plus petite année cohérente (1800–2200) vue dans les `date.year` des groupes + parutions. */
    private fun annee(rec: JsonObject, groupes: List<JsonObject>): Int? {
        val annees = mutableListOf<Int>()
        fun ajouter(o: JsonObject?) {
            // Years outside 1800–2200 are ignored. The smallest year from the groups, their
            // releases and the recording's releases wins, so 1999 and 1997 give 1997.
            o?.get("date")?.objet().entier("year")?.toInt()?.let { if (it in 1800..2200) annees += it }
        }
        for (g in groupes) {
            ajouter(g)
            for (r in (g["releases"] as? JsonArray).orEmpty()) ajouter(r.objet())
        }
        for (r in (rec["releases"] as? JsonArray).orEmpty()) ajouter(r.objet())
        return annees.minOrNull()
    }

    // ── Bascule vers le rangement ─────────────────────────────────────────────────────────────

    /**
     * État court de l'identification par empreinte, pour le bilan.
     */
    fun etatCourt(r: ResultatAcoustid?): String? = when (r) {
        null -> null
        is ResultatAcoustid.Trouve -> r.propositions.firstOrNull()
            ?.let { "AcoustID : ${r.propositions.size} (empreinte, ${it.score100} %)" }
            ?: "AcoustID : empreinte inconnue"
        // Déjà une phrase posée pour l'utilisateur : la reprendre telle quelle.
        is ResultatAcoustid.SansCle -> r.court
        is ResultatAcoustid.CleRefusee -> "AcoustID : clé refusée"
        is ResultatAcoustid.TropDeRequetes -> "AcoustID : trop de requêtes, réessayer dans ${r.secondes} s"
        is ResultatAcoustid.Erreur -> "AcoustID : ${r.message}"
    }

    /**
     * Le résultat d'empreinte en tags de rangement (artiste/titre/album/année), ou null si la
     * confiance de la meilleure proposition est inférieure à 0,85.
     */
    fun pourRangement(r: ResultatAcoustid): IdentificationFichier? {
        // Only the top proposition is considered. A weaker first choice does not fall back to the
        // second.
        val p = (r as? ResultatAcoustid.Trouve)?.propositions?.firstOrNull() ?: return null
        // The 0.85 floor is checked on the converted value, and it is inclusive.
        return p.versRangement()?.takeIf { it.score >= 0.85 }
    }

    /**
     * Les propositions utilisables **dans les tags** : déjà classées (meilleur d'abord), 12 au plus.
     */
    fun pourTags(r: ResultatAcoustid): List<EmpreinteTags> =
        (r as? ResultatAcoustid.Trouve)?.propositions?.take(12)?.map { it.versEmpreinteTags() } ?: emptyList()

    /** Idem, en **jugeant l'appartenance** des enregistrements via les tags du morceau ([artiste],
     *  [titre]) et sa durée ([dureeS]) : 12 jugements au plus, chacun avec sa probabilité. */
    fun pourTags(
        r: ResultatAcoustid,
        artiste: String?,
        titre: String?,
        dureeS: Double?,
    ): List<EmpreinteTags> {
        val trouve = (r as? ResultatAcoustid.Trouve)?.propositions ?: return emptyList()
        // The twelve-item limit applies after judging, so all propositions are judged. The first
        // twelve are taken in the order juger returns them.
        val juges = AppartenanceEmpreinte.juger(trouve, artiste, titre, dureeS).jugements.take(12)
        return juges.map { it.proposition.versEmpreinteTags().copy(probabiliteAlbum = it.probabilite) }
    }
}
