package fr.talraria.acemymusic.coeur

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Cache JSON des empreintes de fichiers et des recherches AcoustID.
 *
 * Deux clés par fichier : l'empreinte (SHA-256, le contenu) et la signature
 * uri + taille + date (qui évite de relire un fichier inchangé). Les secondes
 * ne servent qu'à retrouver la première.
 */
object CacheEmpreintes {

    /**
     * Unknown keys are ignored so a stored text with extra fields still loads. Fields at their
     * default value are not written, and they come back as defaults when read.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    /**
     * Lecture tolérante : un texte absent ou illisible donne un stock vide.
     */
    fun lire(texte: String?): StockEmpreintes = if (texte == null) StockEmpreintes()
    else runCatching { json.decodeFromString(StockEmpreintes.serializer(), texte) }.getOrNull() ?: StockEmpreintes()

    fun ecrire(s: StockEmpreintes): String =
        json.encodeToString(StockEmpreintes.serializer(), s)

    /** Signature du fichier pour décider s'il faut relire son empreinte. */
    fun signature(uri: String, taille: Long?, modifie: Long?): String? {
        // A zero or unknown size, or a missing date, gives no signature, so `connue` returns null
        // and the hash is always recomputed. Example: "uri|4096|123".
        if (taille == null || taille <= 0L || modifie == null) return null
        return "$uri|$taille|$modifie"
    }

    /** Empreinte déjà connue pour cette signature, sinon null (à calculer). */
    fun connue(s: StockEmpreintes, signature: String?): EmpreinteFichier? {
        if (signature == null) return null
        // Two lookups: signature to hash, then hash to entry. A signature whose hash was pruned
        // yields null.
        return s.signatures[signature]?.let { s.empreintes[it] }
    }

    fun parCle(s: StockEmpreintes, cle: String?): EmpreinteFichier? {
        if (cle == null) return null
        return s.cles[cle]?.let { s.empreintes[it] }
    }

    /**
     * Enregistre une empreinte (et, si `cle` est donnée, le fichier sous cette
     * clé). Si le fichier change (même chemin, autre contenu), l'ancienne
     * signature de CE fichier est oubliée. Au-delà de [MAX_EMPREINTES], seules
     * les empreintes les plus récentes sont gardées.
     */
    fun noter(
        s: StockEmpreintes,
        e: EmpreinteFichier,
        signature: String?,
        uri: String? = null,
        cle: String? = null,
    ): StockEmpreintes {
        // One entry per hash. Files with identical content share it, and `e` replaces any earlier
        // entry for that hash as a whole.
        var empreintes = s.empreintes + (e.sha256 to e)
        var signatures = if (signature != null) {
            // Drops every earlier signature of this uri, since its size or date no longer matches
            // the content. With no uri, nothing is dropped.
            var elaguees = s.signatures.filterKeys { uri == null || !it.startsWith("$uri|") }
            elaguees + (signature to e.sha256)
        } else s.signatures
        var cles = if (cle != null) s.cles + (cle to e.sha256) else s.cles
        // Keeps the MAX_EMPREINTES entries with the latest `calculeLe`. Signatures and keys
        // pointing to dropped hashes are removed too, so all three maps stay bounded together.
        if (empreintes.size > MAX_EMPREINTES) {
            val garder = empreintes.values.sortedByDescending { it.calculeLe }
                .take(MAX_EMPREINTES).map { it.sha256 }.toSet()
            empreintes = empreintes.filterKeys { it in garder }
            signatures = signatures.filterValues { it in garder }
            cles = cles.filterValues { it in garder }
            // In both branches the uri leaves the `aCalculer` queue once its hash is recorded.
            return s.copy(empreintes = empreintes, signatures = signatures,
                aCalculer = if (uri != null) s.aCalculer - uri else s.aCalculer, cles = cles)
        }
        return s.copy(empreintes = empreintes, signatures = signatures,
            aCalculer = if (uri != null) s.aCalculer - uri else s.aCalculer, cles = cles)
    }

    /** Enregistre le résultat AcoustID sur une empreinte déjà connue (no-op si absente ou sans résultat). */
    fun noterRecherche(s: StockEmpreintes, sha256: String, r: ResultatAcoustid, maintenant: Long): StockEmpreintes {
        val e = s.empreintes[sha256] ?: return s
        // A result that is not `Trouve` leaves `cherche` unchanged. An entry never searched
        // therefore stays due for a search.
        val trouve = r as? ResultatAcoustid.Trouve ?: return s
        // No proposal gives score 0.0 and no mbid, but `cherche` is still set. `aChercher` then
        // retries only after RECHERCHE_REFAITE_MS (2 592 000 000 ms, beyond Int range, hence the
        // Long).
        val meilleure = trouve.propositions.firstOrNull()
        return s.copy(empreintes = s.empreintes + (sha256 to e.copy(
            score = meilleure?.score ?: 0.0,
            recordingMbid = meilleure?.mbid,
            cherche = maintenant,
        )))
    }

    /**
     * Le fichier mérite-t-il une recherche AcoustID ? Oui s'il n'a jamais été
     * cherché, ou si une recherche sans identification date de plus de
     * [RECHERCHE_REFAITE_MS].
     */
    fun aChercher(e: EmpreinteFichier, maintenant: Long): Boolean =
        e.cherche == 0L ||
            (e.recordingMbid == null && maintenant - e.cherche > RECHERCHE_REFAITE_MS)

    /** Ajoute des fichiers à la file de calcul (sans doublon). */
    fun ajouterACalculer(s: StockEmpreintes, uris: Collection<String>): StockEmpreintes =
        s.copy(aCalculer = (s.aCalculer + uris).distinct())

    // Appartenances : stockées à part, avec leur date pour pouvoir être élaguées.

    fun lireAppartenances(texte: String?): Map<String, AppartenanceGardee> =
        if (texte == null) emptyMap()
        else runCatching { json.decodeFromString(APPARTENANCES, texte) }.getOrNull() ?: emptyMap()

    /** Écarte les associations de plus d'un mois et plafonne le volume. */
    fun ecrireAppartenances(m: Map<String, AppartenanceGardee>, maintenant: Long): String {
        // Strict `<`: an entry exactly 30 days old is dropped. Then at most the 2000 most recent
        // by `le` are kept.
        val utiles = m.filterValues { maintenant - it.le < RECHERCHE_REFAITE_MS }
        val garder = utiles.entries.sortedByDescending { it.value.le }.take(2000)
        return json.encodeToString(APPARTENANCES, garder.associate { it.key to it.value })
    }

    // Mêmes soins pour les parutions.

    fun lireParutions(texte: String?): Map<String, ParutionGardee> =
        if (texte == null) emptyMap()
        else runCatching { json.decodeFromString(PARUTIONS, texte) }.getOrNull() ?: emptyMap()

    fun ecrireParutions(m: Map<String, ParutionGardee>, maintenant: Long): String {
        val utiles = m.filterValues { maintenant - it.le < RECHERCHE_REFAITE_MS }
        val garder = utiles.entries.sortedByDescending { it.value.le }.take(2000)
        return json.encodeToString(PARUTIONS, garder.associate { it.key to it.value })
    }

    // Mêmes soins pour les groupes.

    fun lireGroupes(texte: String?): Map<String, GroupesGardes> =
        if (texte == null) emptyMap()
        else runCatching { json.decodeFromString(GROUPES, texte) }.getOrNull() ?: emptyMap()

    fun ecrireGroupes(m: Map<String, GroupesGardes>, maintenant: Long): String {
        val utiles = m.filterValues { maintenant - it.le < RECHERCHE_REFAITE_MS }
        val garder = utiles.entries.sortedByDescending { it.value.le }.take(2000)
        return json.encodeToString(GROUPES, garder.associate { it.key to it.value })
    }

    // La réponse brute d'AcoustID a son propre cache, sans élagage.
    private val REPONSES = MapSerializer(String.serializer(), ReponseAcoustidGardee.serializer())

    fun lireReponses(texte: String?): Map<String, ReponseAcoustidGardee> =
        if (texte == null) emptyMap()
        else runCatching { json.decodeFromString(REPONSES, texte) }.getOrNull() ?: emptyMap()

    fun ecrireReponses(m: Map<String, ReponseAcoustidGardee>): String =
        json.encodeToString(REPONSES, m)

    /** Plafond du cache d'empreintes. */
    const val MAX_EMPREINTES = 20_000
    /** Délai (30 jours) après lequel une recherche ratée redemande AcoustID. */
    const val RECHERCHE_REFAITE_MS = 30L * 24 * 3600 * 1000

    /** Ajout des colonnes d'empreinte à la table fichiers. */
    val MIGRATION_FICHIERS = listOf(
        "ALTER TABLE fichiers ADD COLUMN `chromaprint` TEXT",
        "ALTER TABLE fichiers ADD COLUMN `chromaprintDuree` INTEGER",
        "ALTER TABLE fichiers ADD COLUMN `acoustidScore` REAL",
        "ALTER TABLE fichiers ADD COLUMN `recordingMbid` TEXT",
    )
    private val APPARTENANCES = MapSerializer(String.serializer(), AppartenanceGardee.serializer())
    private val PARUTIONS = MapSerializer(String.serializer(), ParutionGardee.serializer())
    private val GROUPES = MapSerializer(String.serializer(), GroupesGardes.serializer())
}
