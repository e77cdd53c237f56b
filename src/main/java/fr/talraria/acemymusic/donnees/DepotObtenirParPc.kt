package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ObtenirParPc
import fr.talraria.acemymusic.coeur.TransfertLocal
import fr.talraria.acemymusic.coeur.ValidationsEchange
import fr.talraria.acemymusic.reseau.ClientTransfert
import fr.talraria.acemymusic.reseau.ErreurTransfert
import fr.talraria.acemymusic.reseau.Http
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dépôt du service « obtenir par le PC » : file des lots envoyés au PC et récupération
 * des fichiers convertis.
 */
class DepotObtenirParPc(private val context: Context, private val app: RadiosApp) {

    private val prefs = context.getSharedPreferences("obtenir-pc", Context.MODE_PRIVATE)
    private val verrou = Mutex()
    private val dossierPart = File(context.cacheDir, "obtenir-pc").apply { mkdirs() }

    @Volatile private var derniere: Long = 0

    private var lots: List<ObtenirParPc.Lot> = lireLots()
    private var demandes: List<ObtenirParPc.Demande> =
        prefs.getString("etats", null)?.let(ObtenirParPc::lireEtats)?.demandes
            ?: emptyList()

    private val _vue = MutableStateFlow(construireVue())
    val vue: StateFlow<VueObtenirPc> = _vue.asStateFlow()

    private fun pcAppaire(): Boolean = app.transfert.connexion() != null

    // ---------- Réglages ----------

    private fun construireVue(base: VueObtenirPc? = null): VueObtenirPc {
        val etats = ObtenirParPc.etats(lots, demandes)
        // A track is listed only when its lot, title and detail all resolve. If keys repeat, toMap
        // keeps the last one.
        val details = demandes.flatMap { d -> d.pistes.map { d to it } }.mapNotNull { (d, p) ->
            val lot = lots.firstOrNull { it.demande == d.id } ?: return@mapNotNull null
            val titre = ObtenirParPc.titreDeLaPiste(lot, p) ?: return@mapNotNull null
            val detail = ObtenirParPc.detail(p) ?: return@mapNotNull null
            titre.cle to detail
        }.toMap()
        // Depuis l’état courant (base), on conserve le message, la synchro et le transport.
        return (base ?: VueObtenirPc()).copy(
            pcAppaire = pcAppaire(),
            ytdll = prefs.getBoolean("ytdll", false),
            actif = prefs.getBoolean("actif", false),
            etats = etats,
            details = details,
        )
    }

    private fun rafraichir(transform: (VueObtenirPc) -> VueObtenirPc = { it }) {
        _vue.update { transform(construireVue(it)) }
    }

    fun changerReglage(oui: Boolean) {
        prefs.edit().putBoolean("actif", oui).apply()
        rafraichir()
    }

    // ---------- Persistance ----------

    private fun lireLots(): List<ObtenirParPc.Lot> = runCatching {
        // Corrupt or missing JSON yields an empty list.
        val a = JSONArray(prefs.getString("lots", "[]"))
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val ts = o.getJSONArray("titres")
            ObtenirParPc.Lot(
                ref = o.getString("ref"),
                libelle = o.optString("libelle"),
                titres = (0 until ts.length()).map { j ->
                    val t = ts.getJSONArray(j)
                    ObtenirParPc.Titre(t.getString(0), t.getString(1))
                },
                demande = o.optString("demande").ifEmpty { null },
                le = o.optLong("le"),
            )
        }
    }.getOrDefault(emptyList())

    private fun garderLots(l: List<ObtenirParPc.Lot>) {
        // Un lot envoyé reste trente jours puis s'efface ; un lot pas encore envoyé reste.
        // Au-delà de 100 lots, les plus anciens tombent.
        val limite = System.currentTimeMillis() / 1000 - 30L * 24 * 60 * 60
        // Timestamps are in seconds, so the cutoff is now minus 2,592,000 s. Filtering runs before
        // takeLast, so unsent lots also count toward the 100, and the last 100 in list order are
        // kept.
        lots = l.filter { it.demande == null || it.le >= limite }.takeLast(100)
        // A null demande is written as an empty string, which lireLots reads back as null. Each
        // title is stored as an [artiste, titre] pair.
        prefs.edit().putString("lots", JSONArray(lots.map { lot ->
            JSONObject().put("ref", lot.ref).put("libelle", lot.libelle)
                .put("le", lot.le).put("demande", lot.demande ?: "")
                .put("titres", JSONArray(lot.titres.map { JSONArray(listOf(it.artiste, it.titre)) }))
        }).toString()).apply()
    }

    // ---------- Service ----------

    /**
     * Ajoute [titres] à la file de « l'obtenir sur le PC ». Les titres déjà à bord d'un lot
     * encore en cours sont écartés (voir [ObtenirParPc.dejaConfies]).
     * @return le nombre de titres effectivement ajoutés.
     */
    suspend fun obtenirListe(titres: List<ObtenirParPc.Titre>, libelle: String = "À obtenir"): Int {
        // When no PC is paired, nothing is queued.
        if (!_vue.value.visible) return 0
        val ajoutes = verrou.withLock {
            // Titles already in unfinished lots are excluded, so a title is not sent twice.
            val encours = lots.filter { enCours(it) }
            val retenus = ObtenirParPc.aEnvoyer(titres, ObtenirParPc.dejaConfies(encours))
                .take(1000)
            if (retenus.isNotEmpty()) {
                // Only the first 24 characters of the 36-character UUID are kept, hyphens
                // included.
                val ref = java.util.UUID.randomUUID().toString().take(24)
                garderLots(lots + ObtenirParPc.Lot(ref, libelle, retenus, null,
                    System.currentTimeMillis() / 1000))
            }
            retenus
        }
        rafraichir()
        // Synchronisation immédiate dès qu'un titre a été ajouté.
        if (ajoutes.isNotEmpty()) synchroniser(force = true)
        return ajoutes.size
    }

    /** Vrai tant que des titres du lot attendent encore un dénouement (donc du PC). */
    private fun enCours(l: ObtenirParPc.Lot): Boolean {
        if (l.demande == null) return true // pas encore envoyé
        // A sent lot with no titles never counts as pending.
        if (l.titres.isEmpty()) return false
        return l.titres.any {
            // A title with no known state counts as pending, because null is not in the list. The
            // states come from the last built view.
            _vue.value.etats[it.cle] !in listOf(ObtenirParPc.Etat.ECHEC, ObtenirParPc.Etat.RAMENE)
        }
    }

    /**
     * Relance la conversion des échecs relançables — tous si [cles] est null, sinon seulement
     * ceux choisis. Fabrique un nouveau lot de relance.
     */
    suspend fun relancer(cles: Set<String>? = null) {
        // The states are read from the view outside the lock.
        val echecs = _vue.value.etats
            .filterValues { it.relancable }
            .keys
            .filter { cles == null || it in cles }
            .toSet()
        if (echecs.isEmpty()) return
        verrou.withLock {
            // Titles are gathered across all lots. distinctBy keeps the first occurrence of each
            // key.
            val aRejouer = lots.flatMap { it.titres }.filter { it.cle in echecs }.distinctBy { it.cle }
            val ref = java.util.UUID.randomUUID().toString().take(24)
            garderLots(lots + ObtenirParPc.Lot(ref, "À obtenir (relance)", aRejouer, null,
                System.currentTimeMillis() / 1000))
        }
        rafraichir()
        synchroniser(force = true)
    }

    /**
     * Joint le PC en essayant chaque tentative (hôte, port, transport) tour à tour. Rend le
     * client qui a répondu, le transport emprunté (wifi ou câble) et sa réponse, ou null.
     */
    internal fun joindre(pc: PcAppaire, cle: String): Triple<ClientTransfert, ObtenirParPc.Transport, String>? {
        for (t in ObtenirParPc.tentatives(pc.hote, pc.port)) {
            val client = ClientTransfert(
                t.hote, t.port, pc.empreinte, cle, Http.USER_AGENT,
                // Délai plus court par le câble que par le wifi.
                if (t.transport == ObtenirParPc.Transport.CABLE) 1L else 5L,
            )
            // The first attempt whose moiTexte succeeds wins. Only ErreurTransfert moves on to the
            // next attempt.
            try { return Triple(client, t.transport, client.moiTexte()) }
            catch (e: ErreurTransfert) { continue }
        }
        return null
    }

    suspend fun synchroniser(force: Boolean = false) {
        verrou.withLock {
        // Without a pairing, the view is refreshed so it becomes hidden, and nothing else runs.
        val connexion = app.transfert.connexion() ?: run { rafraichir(); return }
        val (pc, cle) = connexion
        val maintenant = System.currentTimeMillis()
        // derniere is set before the attempt, so a failed attempt also starts the 60 s wait.
        if (!force && maintenant - derniere < 60_000) return
        derniere = maintenant
        _vue.update { it.copy(occupe = true, message = null) }
        try {
            val joint = withContext(Dispatchers.IO) { joindre(pc, cle) }
            if (joint == null) {
                // The message appears only while lots are still waiting to be sent.
                rafraichir { it.copy(occupe = false, message = if (lotsEnFile()) "PC injoignable : la liste partira à la prochaine occasion." else null) }
                return
            }
            val (client, transport, moi) = joint
            // This is written first because the check below reads the flag back from the
            // preferences.
            prefs.edit().putBoolean("ytdll", ObtenirParPc.ytdllDansMoi(moi)).apply()

            withContext(Dispatchers.IO) {
                // Les validations s'échangent même quand la file n'est pas servie.
                if (ObtenirParPc.visible(true, prefs.getBoolean("ytdll", false), prefs.getBoolean("actif", false))) {
                    envoyerFile(client)
                    suivreEtRamener(client, pc)
                }
                echangerValidations(client)
            }
            rafraichir { it.copy(occupe = false, transport = transport) }
        } catch (e: ErreurTransfert) {
            // 401 : il faut appairer de nouveau le PC.
            val message = when (e.code) {
                401 -> "Appairez de nouveau le PC (Transfert avec le PC)."
                else -> e.message
            }
            rafraichir { it.copy(occupe = false, message = message) }
        }
        }
    }

    private fun lotsEnFile(): Boolean = ObtenirParPc.lotsEnFile(lots).isNotEmpty()

    /** Envoie au PC chaque lot resté en file. */
    internal fun envoyerFile(c: ClientTransfert) {
        for (lot in ObtenirParPc.lotsEnFile(lots)) {
            val ref = try { c.obtenir(ObtenirParPc.corps(lot)) }
                catch (e: ErreurTransfert) {
                    // The remaining lots keep a null demande and are sent at a later sync.
                    if (e.code == 429) return // 429 : on s'arrête là
                    _vue.update { it.copy(message = e.message) }
                    // On any other error the lot stays unsent and is retried at the next sync.
                    continue
                }
            // When the PC returns no identifier, the lot is marked "inconnue". suivreEtRamener
            // later reattaches it by its ref.
            garderLots(lots.map { if (it.ref == lot.ref) it.copy(demande = ref ?: "inconnue") else it })
        }
    }

    /** Interroge l'état des lots et ramène les fichiers prêts. */
    internal fun suivreEtRamener(c: ClientTransfert, pc: PcAppaire) {
        val reponse = c.etatsObtenir()
        val etats = ObtenirParPc.lireEtats(reponse) ?: return
        // The raw response is saved only once it parses. Otherwise the previous demandes are kept.
        prefs.edit().putString("etats", reponse).apply()
        demandes = etats.demandes
        // Raccroche à sa demande, par la référence, un lot envoyé dont l'identifiant
        // était inconnu.
        garderLots(lots.map { lot ->
            if (lot.demande == "inconnue")
                etats.demandes.firstOrNull { it.ref == lot.ref }?.let { lot.copy(demande = it.id) }
                    ?: lot
            else lot
        })
        for (d in demandes) {
            val lot = lots.firstOrNull { it.demande == d.id } ?: continue
            for (p in d.pistes) {
                val f = p.fichier ?: continue
                val titre = ObtenirParPc.titreDeLaPiste(lot, p) ?: continue
                try { ramener(c, pc, f, titre) }
                // Une piste qui échoue n'interrompt pas les suivantes, sauf une erreur de
                // transfert dont le code n'est ni 0 ni -1 : elle remonte.
                catch (e: Throwable) { if (e is ErreurTransfert && e.code != 0 && e.code != -1) throw e }
            }
        }
    }

    /** Télécharge le fichier converti, le range, en accuse réception et le note dans les reçus. */
    private fun ramener(c: ClientTransfert, pc: PcAppaire, f: ObtenirParPc.Fichier, titre: ObtenirParPc.Titre) {
        // If nomPropre gives null, the name falls back to the file id, for example "42.mp3".
        val nom = TransfertLocal.nomPropre(f.nom) ?: "${f.id}.mp3"
        // The partial file is named by id in the cache folder, so a retry writes to the same path.
        val part = File(dossierPart, "${f.id}.part")
        val empreinte = c.telecharger(f.id, part, null)
        // Order matters: the receipt is sent only after the file has been stored. If download or
        // storage throws, no receipt goes out.
        app.locaux.noterOuvert(titre.artiste, titre.titre, "PC")
        val entree = app.transfert.ranger(part, nom)
        c.recu("obtenir", f.id, empreinte)
        RecusTransfert(context).noter(RecuTransfert(
            empreinte, entree, f.nom,
            pc.nom, System.currentTimeMillis() / 1000))
    }

    /** Échange les validations avec le PC ; un échec de l'échange est ignoré. */
    internal fun echangerValidations(c: ClientTransfert) {
        val envoyees: List<ValidationsEchange.Validation> = app.controles.exporterValidations()
        // Any failure of the exchange returns without applying anything.
        val recues: String = runCatching { c.validations(ValidationsEchange.corps(envoyees)) }.getOrNull() ?: return
        app.controles.appliquerValidations(ValidationsEchange.lire(recues))
    }


}
