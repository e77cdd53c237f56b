package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.ControleCache
import fr.talraria.acemymusic.coeur.CopieCache
import fr.talraria.acemymusic.coeur.EtatCopie
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Cache GET persistant : ETag + TTL + stale-while-revalidate + dédup.
 *
 * Deux entrées sur disque par URL : `<clé>.meta` (json : URL, ETag, horodatages, code) et `<clé>.corps`
 * (réponse brute).
 *
 * Comment fonctionne le cache :
 *  - `fraîche` → servie sans toucher le réseau.
 *  - `périmée dans la fenêtre stale-while-revalidate` → servie immédiatement, rafraîchissement en ARRIÈRE-PLAN.
 *  - sinon → requête CONDITIONNELLE (`If-None-Match`) sous verrou par URL : un 304 prolonge la copie sans
 *    renvoyer le corps. Une requête identique concurrente attend la fin de la première (dédup).
 *
 * Respect du débit via `Retry-After` (429/503) : période d'attente par URL. Cache limité en quantité/taille,
 * élagage des plus anciennes copies.
 *
 * Horloge injectable ([horloge]).
 */
class CacheHttp(
    private val dossier: File,
    private val horloge: () -> Long = System::currentTimeMillis,
) {
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val verrous = ConcurrentHashMap<String, Mutex>()
    private val pauses = ConcurrentHashMap<String, Long>() // clé -> fin de la période d'attente (Retry-After)
    private val enFond = ConcurrentHashMap.newKeySet<String>() // dédup des rafraîchissements en arrière-plan

    suspend fun get(
        url: String,
        titreEnCours: Boolean = false,
        fraicheMinS: Long = 0L,
        fraicheMaxS: Long? = null,
        garderCodes: Set<Int> = emptySet(),
        requete: suspend (etag: String?) -> Reponse,
    ): Reponse {
        val cle = cle(url)
        // One Mutex per key, kept for the object's lifetime. It serialises every get for the same
        // URL, so a concurrent identical request waits and then usually finds the copy the first
        // one stored.
        val mutex = verrous.getOrPut(cle) { Mutex() }
        mutex.withLock {
            val maintenant = horloge()
            val existant = lire(cle)
            val etat = existant?.first?.etat(maintenant)
            // A fresh copy is served even while a Retry-After pause is active.
            if (existant != null && etat == EtatCopie.FRAICHE) return servie(existant, inchangee = true)
            // Période d'attente non expirée : copie servie si possible (hors piste en cours), sinon 429.
            pauses[cle]?.let { fin ->
                if (maintenant < fin) {
                    // During the pause, a request for the track in progress gets 429 rather than a
                    // stale copy.
                    return if (existant != null && !titreEnCours) servie(existant, inchangee = false) else Reponse(code = 429, corps = "")
                }
                pauses.remove(cle)
            }
            if (existant != null && etat == EtatCopie.A_REVALIDER_EN_FOND) {
                // Périmée mais dans la fenêtre SWR : servir tout de suite, rafraîchir sans bloquer.
                if (enFond.add(cle)) {
                    portee.launch {
                        try {
                            // This runs after the outer withLock has returned, because Mutex is
                            // not reentrant. The entry is re-read because the copy may have
                            // changed in the meantime.
                            mutex.withLock {
                                revalider(cle, url, lire(cle), titreEnCours, fraicheMinS, fraicheMaxS, garderCodes, requete)
                            }
                        } finally {
                            // Removed in finally so that a failed or cancelled refresh does not
                            // block later background refreshes of this key.
                            enFond.remove(cle)
                        }
                    }
                }
                return servie(existant, inchangee = false)
            }
            return revalider(cle, url, existant, titreEnCours, fraicheMinS, fraicheMaxS, garderCodes, requete)
        }
    }

    /** Supprime l'entrée de cache de cette URL. */
    suspend fun oublier(url: String): Boolean = withContext(Dispatchers.IO) {
        val cle = cle(url)
        File(dossier, "$cle.meta").delete()
        File(dossier, "$cle.corps").delete()
    }

    /** Requête conditionnelle + mise à jour (ou invalidation) du cache. Appelée sous verrou. */
    private suspend fun revalider(
        cle: String,
        url: String,
        copie: Pair<CopieCache, Reponse>?,
        titreEnCours: Boolean,
        fraicheMinS: Long,
        fraicheMaxS: Long?,
        garderCodes: Set<Int>,
        requete: suspend (etag: String?) -> Reponse,
    ): Reponse {
        val etag = copie?.first?.etag
        val rep = requete(etag)
        val maintenant = horloge()
        val controle = ControleCache.lire(rep.cacheControl)
        rep.retryAfter?.let { attente ->
            if (rep.code == 429 || rep.code == 503) pauses[cle] = maintenant + attente.coerceIn(1L, 3600L) * 1000
        }
        // A 304 is only usable with a copy. The body is not rewritten (corpsAConserver = null),
        // and the copy's original code is kept.
        if (rep.code == 304 && copie != null) {
            val base = copie.first.prolongee(maintenant, controle, rep.etag)
            val prolongee = base.copy(
                fraicheS = dureeRevalider(fraicheMinS, fraicheMaxS, controle), // ETag revalidé : fenêtre étendue
            )
            val codeOrigine = copie.second.code
            ecrire(cle, url, prolongee, corpsAConserver = null, codeOrigine)
            return servie(prolongee to copie.second, inchangee = true)
        }
        if (rep.ok || rep.code in garderCodes) {
            if (controle.noStore) {
                oublier(url) // no-store : jamais en cache
                return rep
            }
            val copieStockee = CopieCache(rep.etag, maintenant, dureeRevalider(fraicheMinS, fraicheMaxS, controle), controle.staleWhileRevalidate)
            ecrire(cle, url, copieStockee, rep.corps, rep.code)
            return rep
        }
        // Échec : erreur transitoire (réseau, 5xx, 429) → servir la copie périmée si dispo (sauf en piste en cours). Sinon, l'erreur passe.
        val transitoire = rep.code == 0 || rep.code >= 500 || rep.code == 429
        if (transitoire && copie != null && !titreEnCours) return servie(copie, inchangee = false)
        return rep
    }

    /** Durée de fraîcheur : au moins [fraicheMinS], au plus [fraicheMaxS] s'il est fourni. */
    private fun dureeRevalider(fraicheMinS: Long, fraicheMaxS: Long?, controle: ControleCache): Long =
        max(controle.fraicheur(), fraicheMinS).let { fenetre -> if (fraicheMaxS != null) min(fenetre, fraicheMaxS) else fenetre }

    /** La copie gardée, marquée comme servie depuis le cache local. */
    private fun servie(copie: Pair<CopieCache, Reponse>, inchangee: Boolean): Reponse =
        copie.second.copy(etag = copie.first.etag, inchangee = inchangee, depuisCache = true)

    /**
     * The 64-hex-char SHA-256 is truncated to 40 chars (160 bits) and used as the file name stem.
     */
    private fun cle(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(40)

    private suspend fun lire(cle: String): Pair<CopieCache, Reponse>? = withContext(Dispatchers.IO) {
        runCatching {
            val meta = Json.parseToJsonElement(File(dossier, "$cle.meta").readText()) as JsonObject
            fun nombre(nom: String): Long? = (meta[nom] as? JsonPrimitive)?.longOrNull
            val etag = (meta["etag"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // Without "recu" the entry counts as absent. Any read or parse failure, including a
            // missing .corps file, also yields null.
            val recu = nombre("recu") ?: return@runCatching null
            val fraiche = nombre("fraiche") ?: 0L
            val swr = nombre("swr") ?: 0L
            val code = nombre("code") ?: 200L
            val corps = File(dossier, "$cle.corps").readText()
            CopieCache(etag, recu, fraiche, swr) to Reponse(code = code.toInt(), corps = corps, etag = etag)
        }.getOrNull()
    }

    private suspend fun ecrire(cle: String, url: String, copie: CopieCache, corpsAConserver: String?, code: Int): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                dossier.mkdirs()
                // The body is written before the meta. A 304 leaves the existing body untouched.
                corpsAConserver?.let { atomique(File(dossier, "$cle.corps"), it) }
                val meta = File(dossier, "$cle.meta")
                val json = buildJsonObject {
                    put("url", url)
                    copie.etag?.let { put("etag", it) }
                    put("recu", copie.recuMs)
                    put("fraiche", copie.fraicheS)
                    put("swr", copie.swrS)
                    put("code", code)
                }
                atomique(meta, json.toString())
                // Pruning runs only when a body was written. A 304 does not grow the cache.
                if (corpsAConserver != null) elaguer()
            }
        }

    /** Écriture atomique : `<fichier>.tmp` puis renommage (jamais d'entrée tronquée après un plantage). */
    private fun atomique(f: File, texte: String) {
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeText(texte)
        // If the rename fails, the target is deleted and the rename retried once.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    /** Borne le cache (quantité + taille), supprime les copies les plus anciennes. */
    private fun elaguer() {
        val corps = dossier.listFiles { f -> f.name.endsWith(".corps") }?.toList() ?: return
        var occupation = corps.sumOf { it.length() }
        var restantes = corps.size
        if (restantes <= MAX_COPIES && occupation <= MAX_OCTETS) return
        // Age is taken from the .corps file date. A 304 updates only the .meta, so a revalidated
        // copy keeps its older body date.
        for (ancien in corps.sortedBy { it.lastModified() }) {
            if (restantes <= MAX_COPIES && occupation <= MAX_OCTETS) break
            occupation -= ancien.length()
            restantes--
            ancien.delete()
            File(dossier, ancien.name.removeSuffix(".corps") + ".meta").delete()
        }
    }

    companion object {
        const val MAX_COPIES = 600
        /**
         * 24 MiB = 25,165,824 bytes, counting .corps files only.
         */
        const val MAX_OCTETS = 24L * 1024 * 1024
    }
}
