package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.BlocCredits
import fr.talraria.acemymusic.coeur.BlocFiche
import fr.talraria.acemymusic.coeur.BlocLiens
import fr.talraria.acemymusic.coeur.BlocWikipedia
import fr.talraria.acemymusic.coeur.EtatBloc
import fr.talraria.acemymusic.coeur.Fiche
import fr.talraria.acemymusic.coeur.FicheTitre
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.ParutionPochette
import fr.talraria.acemymusic.coeur.ReponseTiers
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cache des fiches, un fichier JSON par chanson, clé = hash SHA-256 tronqué de
 * l'artiste et du titre normalisés. Mémoire + disque : une fiche déjà produite
 * se relit sans réseau.
 *
 * Un bloc frais est servi tel quel ; un bloc périmé (ou forcé) est recalculé puis
 * la fiche est réécrite. Le verrou est par CHANSON (pas global) : des lectures
 * parallèles sur deux titres différents ne s'attendent pas.
 */
class DepotFiches(
    private val dossier: File,
    private val tiers: suspend (String) -> ReponseTiers,
    private val mbidCache: (artiste: String, titre: String) -> String?,
    private val horlogeS: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private val memoire = ConcurrentHashMap<String, Fiche>()
    private val verrous = ConcurrentHashMap<String, Mutex>()

    /** Empreintes (noms de fichiers) présentes sur disque, listées une seule fois :
     * évite un accès disque par appel. */
    private val presentes: MutableSet<String> by lazy {
        ConcurrentHashMap.newKeySet<String>().also { set ->
            dossier.list()?.forEach { nom ->
                if (nom.endsWith(".json")) set.add(nom.removeSuffix(".json"))
            }
        }
    }

    private val _version = MutableStateFlow(0L)

    /** Compteur incrémenté à chaque écriture de fiche. */
    val version: StateFlow<Long> = _version.asStateFlow()

    private fun empreinte(artiste: String, titre: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(Normalisation.cleTitre(artiste, titre).toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes, so 64 hex characters; keeping the first 40 leaves 160 bits as
        // the file name.
        return bytes.joinToString("") { "%02x".format(it) }.take(40)
    }

    private fun fichier(empreinte: String) = File(dossier, "$empreinte.json")

    /** Fiche gardée pour ce couple, 100 % locale et instantanée (mémoire puis disque). */
    fun gardee(artiste: String, titre: String): Fiche? {
        // A blank title never has a fiche, and no hash is computed.
        if (titre.isBlank()) return null
        val e = empreinte(artiste, titre)
        memoire[e]?.let { return it }
        // The listing is taken once, on first use; files written since then are added by ecrire,
        // so this check stays current within the process.
        if (e !in presentes) return null // jamais écrite : zéro syscall
        val lue = runCatching { Fiche.lire(fichier(e).readText()) }.getOrNull()
        // An unreadable file is dropped from the listing, so later calls skip the disk, but the
        // file itself stays in place.
        if (lue == null) presentes.remove(e) else memoire[e] = lue
        return lue
    }

    /**
     * Parutions gardées pour ce morceau. null si aucune fiche gardée ou si ses
     * crédits ne sont pas valides. Lecture 100 % hors ligne.
     */
    fun parutions(artiste: String, titre: String): List<ParutionPochette>? {
        val credits = gardee(artiste, titre)?.credits?.takeIf { it.etat == EtatBloc.OK }
            ?: return null
        return credits.parutions
    }

    /**
     * Première URL de pochette non écartée par [exclue] : celles des parutions, sinon
     * la pochette des crédits. null si aucune donnée gardée.
     */
    fun pochetteOrigine(artiste: String, titre: String, exclue: (String) -> Boolean = { false }): String? {
        val credits = gardee(artiste, titre)?.credits?.takeIf { it.etat == EtatBloc.OK } ?: return null
        // Release URLs take priority; the credits cover is a fallback only when there are no
        // releases.
        return (credits.parutions.map { it.url }
            .ifEmpty { listOfNotNull(credits.pochette?.url) })
            .firstOrNull { !exclue(it) }
    }

    /** Crédits du morceau : servis depuis la fiche s'ils sont frais, sinon recalculés. */
    suspend fun credits(artiste: String, titre: String, forcer: Boolean = false): BlocCredits =
        bloc(artiste, titre, forcer, Fiche::credits) { _, credits -> credits }

    /** Wikipédia de l'artiste — mise en cache par la fiche, expirée = recalculée. */
    suspend fun wikipedia(artiste: String, titre: String, forcer: Boolean = false): BlocWikipedia =
        bloc(
            artiste, titre, forcer,
            { it.wikipedia },
            { ficheTitre, credits ->
                if (credits.etat != EtatBloc.OK) {
                    // Identification en échec : on ne cherche pas Wikipédia sur le seul nom.
                    BlocWikipedia(credits.etat, "identification")
                } else {
                    ficheTitre.wikipedia()
                }
            },
        )

    /** Liens web de l'artiste — même cycle que [wikipedia]. */
    suspend fun liens(artiste: String, titre: String, forcer: Boolean = false): BlocLiens =
        bloc(
            artiste, titre, forcer,
            { it.liens },
            { ficheTitre, credits ->
                if (credits.etat != EtatBloc.OK) BlocLiens(credits.etat, "identification")
                else ficheTitre.liens()
            },
        )

    // Renvoie le bloc gardé s'il est frais ; sinon le recalcule (crédits d'abord)
    // et réécrit la fiche complétée.
    private suspend fun <T : BlocFiche> bloc(
        artiste: String, titre: String, forcer: Boolean,
        lire: (Fiche) -> T?,
        calculer: suspend (FicheTitre, BlocCredits) -> T,
    ): T {
        val e = empreinte(artiste, titre)
        // Verrou par chanson ; la lecture disque se fait sur un thread I/O.
        val verrou = verrous.getOrPut(e) { Mutex() }
        verrou.withLock {
        // Read under the lock, so a caller that waited sees the fiche just written by the one
        // before it.
        val fiche = withContext(Dispatchers.IO) { gardee(artiste, titre) } ?: Fiche(artiste, titre)
        val maintenant = horlogeS()
        // With forcer, a fresh block is ignored and recomputed.
        fiche.let(lire)?.takeIf { !forcer && fiche.frais(it, maintenant) }
            ?.let { return it }
        // Crédits frais : on les réutilise (en forçant, seulement s'ils sont valides).
        val creditsGardes = fiche.credits
            ?.takeIf { fiche.frais(it, maintenant) && (!forcer || it.etat == EtatBloc.OK) }
        val ficheTitre = FicheTitre(
            artiste, titre, tiers,
            mbidCache(artiste, titre), creditsGardes,
        )
        // Freshly computed credits are stamped with the current time so frais() can later judge
        // their age.
        val credits = creditsGardes ?: ficheTitre.credits().copy(le = maintenant)
        // For the credits block, the already stamped credits are returned. Wikipedia and links get
        // the current time only if calculer left it unset.
        val calcule = calculer(ficheTitre, credits)
            .let { if (it is BlocCredits) credits else it }
            .let { if (it is BlocWikipedia && it.le == null) it.copy(le = maintenant) else it }
            .let { if (it is BlocLiens && it.le == null) it.copy(le = maintenant) else it }
        @Suppress("UNCHECKED_CAST")
        return ecrire(
            e,
            fiche.copy(credits = credits).let { if (calcule is BlocWikipedia) it.copy(wikipedia = calcule) else it }
                .let { if (calcule is BlocLiens) it.copy(liens = calcule) else it })
            .let { calcule as T }
        }
    }

    /**
     * Écrit la fiche en mémoire puis sur disque de façon atomique (tmp + rename),
     * et incrémente [version]. Renvoie la version précédente.
     */
    private suspend fun ecrire(empreinte: String, neuve: Fiche): Long = withContext(Dispatchers.IO) {
        // Memory is updated first, so this process reads the new fiche even when the disk write
        // below fails.
        memoire[empreinte] = neuve
        // Disk errors are swallowed: the version still advances and the fiche is only in memory
        // until the next successful write.
        runCatching {
            dossier.mkdirs()
            val tmp = File(dossier, "$empreinte.json.tmp")
            tmp.writeText(neuve.versJson().toString())
            // If rename fails, for example because the target already exists on some platforms,
            // the old file is deleted and the rename retried.
            if (!tmp.renameTo(fichier(empreinte))) {
                fichier(empreinte).delete()
                tmp.renameTo(fichier(empreinte))
            }
            presentes.add(empreinte)
        }
        // getAndUpdate yields the value before incrementing, which is the previous version
        // returned.
        _version.getAndUpdate { it + 1 }
    }
}
