package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.ChangementsTrouves
import fr.talraria.acemymusic.coeur.DernierMot
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.IdentiteFichier
import fr.talraria.acemymusic.coeur.TagsConnus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DepotTagsConnus(
    private val base: () -> BaseLocale,
    private val fiche: (Long) -> FichierIndexe? = { null },
    private val pochetteLocale: suspend (Long, TagsConnus) -> TagsConnus = { _, t -> t },
    private val oublierPochette: (Long) -> Unit = {},
    private val regleALaMain: (Long) -> Boolean = { false },
    private val fichierRefus: File? = null,
) {
    private val _tous = MutableStateFlow<Map<Long, TagsConnus>>(emptyMap())
    val tous: StateFlow<Map<Long, TagsConnus>> = _tous.asStateFlow()

    @Volatile private var charge = false

    private val refus = HashMap<Long, Set<String>>()

    init {
        // An unreadable or malformed file leaves no refusals, and keys that are not Long ids are
        // skipped.
        val contenu = fichierRefus?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
        if (contenu != null) {
            for (cle in contenu.keys()) {
                val id = cle.toLongOrNull() ?: continue
                val tableau = contenu.getJSONArray(cle)
                refus[id] = (0 until tableau.length()).map { tableau.getString(it) }.toSet()
            }
        }
    }

    private fun garderRefus() {
        val fichier = fichierRefus ?: return
        // The JSON is built under the lock but written outside it. Write failures are ignored.
        val json = synchronized(refus) {
            val racine = JSONObject()
            for ((id, cles) in refus) racine.put(id.toString(), JSONArray(cles.toList()))
            racine.toString()
        }
        runCatching { fichier.writeText(json) }
    }

    fun regle(id: Long): Boolean =
        runCatching { regleALaMain(id) }.getOrDefault(false)

    fun refusDe(id: Long): Set<String> = synchronized(refus) { refus[id] ?: emptySet() }

    private fun refuse(id: Long, t: TagsConnus): Boolean = synchronized(refus) {
        DernierMot.refuses(t, refus[id] ?: emptySet())
    }

    suspend fun charger() = withContext(Dispatchers.IO) {
        // A failed load still yields an empty map and marks the cache as loaded.
        if (charge) return@withContext
        val locaux = runCatching { base().tagsConnus().tous() }.getOrDefault(emptyList())
        _tous.value = locaux.mapNotNull { ligne ->
            TagsConnus.decoder(ligne.tags)?.let { ligne.id to it }
        }.toMap()
        charge = true
    }

    fun de(id: Long): TagsConnus? {
        val tags = _tous.value[id] ?: return null
        // Unlike bruts, this hides tags for ids set by hand or whose artist and title contradict
        // the indexed file.
        if (regle(id)) return null
        val idx = fiche(id)
        return if (idx != null && contredit(tags, idx)) null else tags
    }

    fun bruts(id: Long): TagsConnus? = _tous.value[id]

    fun contredit(t: TagsConnus, f: FichierIndexe): Boolean = contredit(t, f.biblio())

    private fun contredit(t: TagsConnus, f: FicheBiblio): Boolean {
        val identite = IdentiteFichier.de(f.morceau())
        return t.contredit(identite.artiste, identite.titre)
    }

    suspend fun garder(tags: Map<Long, TagsConnus>) = withContext(Dispatchers.IO) {
        if (tags.isEmpty()) return@withContext
        charger()
        val aGarder = tags
            .filter { (id, conn) ->
                if (regle(id) || refuse(id, conn)) return@filter false
                val idx = fiche(id)
                !(idx != null && contredit(conn, idx))
            }
            .mapValues { (id, conn) -> _tous.value[id]?.completer(conn) ?: conn }
            .mapValues { (id, conn) -> runCatching { pochetteLocale(id, conn) }.getOrDefault(conn) }
        if (aGarder.isEmpty()) return@withContext
        // A database failure is ignored, and the in-memory map is still updated below.
        runCatching {
            base().tagsConnus().garder(
                aGarder.map { (id, conn) ->
                    TagsConnusLocal(id, TagsConnus.encoder(conn), conn.le)
                },
            )
        }
        _tous.update { it + aGarder }
    }

    suspend fun oublier(ids: Collection<Long>, refus: Boolean = false) = withContext(Dispatchers.IO) {
        if (ids.isEmpty()) return@withContext
        if (refus) {
            // The refusal key comes from the tags held now, so it must be taken before they are
            // removed below. Ids with no tags get no refusal.
            synchronized(this@DepotTagsConnus.refus) {
                for (id in ids) {
                    val tags = _tous.value[id] ?: continue
                    val cles = this@DepotTagsConnus.refus[id] ?: emptySet()
                    this@DepotTagsConnus.refus[id] = cles + DernierMot.cle(tags)
                }
            }
            garderRefus()
        }
        runCatching { base().tagsConnus().oublier(ids.toList()) }
        for (id in ids) oublierPochette(id)
        _tous.update { it - ids.toSet() }
    }

    internal fun actuels(f: FichierIndexe) = ChangementsTrouves.Actuels(
        f.titre.ifBlank { null },
        f.artiste.ifBlank { null },
        f.album.ifBlank { null },
        f.artisteAlbum?.ifBlank { null },
        f.annee,
        f.anneeAlbum,
        f.piste?.ifBlank { null },
        f.disque?.ifBlank { null },
        f.pochette != null,
    )

    fun changements(f: FichierIndexe, t: TagsConnus? = de(f.id)): List<String> =
        t?.let { ChangementsTrouves.de(actuels(f), it) }
            ?: emptyList()

    fun appliquer(fiches: List<FicheBiblio>): List<FicheBiblio> {
        val connus = _tous.value
        // With no known tags, the same list is returned unchanged.
        if (connus.isEmpty()) return fiches
        return fiches.map { fiche ->
            val tags = connus[fiche.id]
            if (tags == null || regle(fiche.id) || contredit(tags, fiche)) fiche
            else tags.appliquer(fiche) ?: fiche
        }
    }
}
