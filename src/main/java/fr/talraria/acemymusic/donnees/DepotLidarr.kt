package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.AlbumLidarr
import fr.talraria.acemymusic.coeur.DemandeLidarr
import fr.talraria.acemymusic.coeur.Lidarr
import fr.talraria.acemymusic.coeur.LidarrAlbums
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.SuiviLidarr
import fr.talraria.acemymusic.reseau.ClientLidarr
import fr.talraria.acemymusic.reseau.ErreurLidarr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ## Ce que ce dépôt tient
 *
 * L’adresse de Lidarr, sa clé d’API, et la configuration retenue (dossier
 * racine, profils) vont dans [SharedPreferences] — la clé chiffrée.
 *
 * Les albums demandés sont retenus dans le téléphone, avec leur état suivi
 * auprès de Lidarr.
 */
class DepotLidarr(contexte: Context, private val app: RadiosApp) {

    private val prefs = contexte.getSharedPreferences("lidarr", Context.MODE_PRIVATE)

    /**
     * Les demandes, **persistées**, pour que leur état survive à la fermeture
     * de l’app.
     *
     * Clé = `(artiste|titre)` normalisés, via `Normalisation.cleAime`.
     */
    private val prefsDemandes = contexte.getSharedPreferences("lidarr-demandes", Context.MODE_PRIVATE)
    private val coffre = CoffreKeystore(ALIAS)
    private val verrou = Mutex()

    /**
     * Read synchronously from preferences when the depot is built.
     */
    private val _vue = MutableStateFlow(lireVue())
    val vue: StateFlow<VueLidarr> = _vue

    /** Les demandes, par clé de titre. */
    private val _demandes = MutableStateFlow(lireDemandes())
    val demandes: StateFlow<Map<String, DemandeLidarr>> = _demandes

    private fun cleApi(): String? = coffre.dechiffrer(prefs.getString("cle", null))

    private fun lireVue(): VueLidarr {
        val listes = Lidarr.listesDepuisJson(prefs.getString("listes", null))
        return VueLidarr(
            adresse = prefs.getString("adresse", null),
            masquee = if (prefs.contains("cle")) Lidarr.masquer(cleApi()) ?: "••••" else null,
            listes = listes,
            racine = prefs.getString("racine", null),
            qualite = prefs.getInt("qualite", -1).takeIf { it >= 0 },
            metadonnees = prefs.getInt("metadonnees", -1).takeIf { it >= 0 },
            recherche = prefs.getBoolean("recherche", true),
        )
    }

    /**
     * Each value is one demand as JSON. Non-strings and unreadable entries are skipped, and
     * associateBy keeps the last one per key.
     */
    private fun lireDemandes(): Map<String, DemandeLidarr> =
        prefsDemandes.all.values
            .mapNotNull { SuiviLidarr.depuisJson(it as? String) }
            .associateBy { it.cle }

    /** Le client, ou `null` si Lidarr n’est pas entièrement réglé. */
    private fun client(): ClientLidarr? {
        val adresse = _vue.value.adresse ?: return null
        val cle = cleApi() ?: return null
        // A constructor that throws, for example on the stored address, counts as "not set".
        return runCatching { ClientLidarr(adresse, cle) }.getOrNull()
    }

    fun enregistrer(adresse: String, cle: String?): String? {
        val a = Lidarr.normaliser(adresse)
            ?: return "Adresse invalide : http(s)://hôte:8686"
        val c = cle?.trim()?.takeIf { it.isNotEmpty() }
        // A blank key is accepted only if one is already stored. It then keeps the old key,
        // because the put below needs c != null.
        if (c == null && !prefs.contains("cle")) return "Saisissez la clé d'API (Lidarr › Settings › General)"

        prefs.edit().putString("adresse", a).also { if (c != null) it.putString("cle", coffre.chiffrer(c)) }.apply()
        _vue.value = lireVue()
        return null
    }

    /**
     * Shares verrou with suivre: a test and a follow-up never run at the same time.
     */
    suspend fun tester(): Unit = verrou.withLock {
        val client = client() ?: run {
            _vue.value = _vue.value.copy(message = "Saisissez l'adresse et la clé d'API", erreur = true)
            return@withLock
        }
        _vue.value = _vue.value.copy(enCours = true, message = null, erreur = false)

        val resultat = withContext(Dispatchers.IO) {
            runCatching {
                Lidarr.Listes(client.statut(), client.dossiers(), client.qualites(), client.metadonnees())
            }
        }

        resultat.onSuccess { l ->
            val edit = prefs.edit().putString("listes", Lidarr.listesVersJson(l))
            val actuel = _vue.value
            // L’ancien choix n’existe plus ? On retombe sur le premier plutôt que
            // de laisser une sélection fantôme.
            if (actuel.racine !in l.dossiers) l.dossiers.firstOrNull()?.let { edit.putString("racine", it) }
            // If qualite is null, none{} is true, so the first profile is picked. The same holds
            // for racine and metadonnees.
            if (l.qualites.none { it.id == actuel.qualite }) l.qualites.firstOrNull()?.let { edit.putInt("qualite", it.id) }
            if (l.metadonnees.none { it.id == actuel.metadonnees }) l.metadonnees.firstOrNull()?.let { edit.putInt("metadonnees", it.id) }
            edit.apply()

            // apply() updates the in-memory preferences at once, so lireVue already sees the new
            // choices.
            _vue.value = lireVue().copy(message = "Lidarr ${l.version ?: "?"}")
        }.onFailure { e ->
            // Le message de l’erreur Lidarr, sinon un message générique.
            _vue.value = lireVue().copy(
                message = (e as? ErreurLidarr)?.message ?: Lidarr.messageErreur(0),
                erreur = true,
            )
        }
    }

    /**
     * lireVue alone would drop the message of the last test, so it is carried over.
     */
    fun choisirRacine(v: String) { prefs.edit().putString("racine", v).apply(); _vue.value = lireVue().copy(message = _vue.value.message) }
    fun choisirQualite(id: Int) { prefs.edit().putInt("qualite", id).apply(); _vue.value = lireVue().copy(message = _vue.value.message) }
    fun choisirMetadonnees(id: Int) { prefs.edit().putInt("metadonnees", id).apply(); _vue.value = lireVue().copy(message = _vue.value.message) }
    fun changerRecherche(oui: Boolean) { prefs.edit().putBoolean("recherche", oui).apply(); _vue.value = lireVue().copy(message = _vue.value.message) }

    /** On oublie Lidarr : les réglages, la clé *et* les demandes suivies. */
    fun oublier() {
        prefs.edit().clear().apply()
        prefsDemandes.edit().clear().apply()
        _vue.value = VueLidarr()
        _demandes.value = emptyMap()
    }

    /** La demande notée pour ce titre, ou `null`. */
    fun demande(artiste: String, titre: String): DemandeLidarr? =
        _demandes.value[Normalisation.cleAime(artiste, titre)]

    /** Le lien vers l’album dans Lidarr, ou `null` si l’adresse est encore inconnue. */
    fun lien(dem: DemandeLidarr): String? = _vue.value.adresse?.let { Lidarr.lienAlbum(it, dem.mbidAlbum) }

    // --- Demander un album ------------------------------------------------------

    /**
     * Les albums que Lidarr propose pour ce titre : l’album exact via le groupe
     * connu s’il y en a un, sinon les meilleurs résultats de la recherche.
     */
    suspend fun candidats(artiste: String, titre: String): CandidatsLidarr {
        val client = client() ?: return CandidatsLidarr.Aucun("Lidarr n'est pas réglé")

        // La clé *sûre* d’abord : le MBID exact du groupe.
        val groupe = runCatching { app.obtenir.reference(artiste, titre)?.groupe }.getOrNull()

        return withContext(Dispatchers.IO) {
            try {
                // With the group MBID, only the first result is taken as the exact album.
                val exact = groupe?.let { client.chercher(LidarrAlbums.termeMbid(it)).firstOrNull() }
                if (exact != null) return@withContext CandidatsLidarr.Un(exact)

                // Sinon, les meilleurs résultats de la recherche par artiste et titre.
                val termes = LidarrAlbums.meilleurs(client.chercher(LidarrAlbums.terme(artiste, titre)), artiste)
                if (termes.isEmpty()) CandidatsLidarr.Aucun("Aucun album trouvé par Lidarr pour ce titre")
                else CandidatsLidarr.Choix(termes)
            } catch (e: ErreurLidarr) {
                // Only ErreurLidarr is turned into a message. Other exceptions reach the caller.
                CandidatsLidarr.Aucun(e.message ?: Lidarr.messageErreur(e.code))
            }
        }
    }

    /**
     * Envoie l’album choisi et **le retient**.
     *
     * Sans réglages (dossier racine, profils), on s’arrête avant l’envoi.
     */
    suspend fun envoyer(artiste: String, titre: String, album: AlbumLidarr): Result<String> {
        val client = client() ?: return Result.failure(IllegalStateException("Lidarr n'est pas réglé"))
        val reglages = _vue.value.reglages
            ?: return Result.failure(IllegalStateException("Choisissez le dossier racine et les profils dans Réglages › Lidarr"))

        return withContext(Dispatchers.IO) {
            runCatching {
                // The demand is noted only after Lidarr has accepted the send.
                val envoi = client.envoyer(listOf(album), reglages)
                verrou.withLock { noter(listOf(Normalisation.cleAime(artiste, titre) to album), envoi.idsAlbums) }
                "Demandé à Lidarr : « ${album.titre} »"
            }
        }
    }

    /**
     * Envoie un lot de titres, chacun résolu ici, un par un. Le titre sans album
     * retenu est laissé de côté plutôt qu’envoyé au hasard.
     *
     * Renvoie ce que l’on a fait, et surtout ce que l’on n’a pas pu faire.
     */
    suspend fun envoyerLot(titres: List<Pair<String, String>>): BilanLotLidarr {
        val client = client()
            ?: return BilanLotLidarr(0, 0, titres, "Lidarr n'est pas réglé")
        val reglages = _vue.value.reglages
            ?: return BilanLotLidarr(0, 0, titres, "Choisissez le dossier racine et les profils dans Réglages › Lidarr")

        return withContext(Dispatchers.IO) {
            val choisis = mutableListOf<Pair<String, AlbumLidarr>>()
            val unParUn = mutableListOf<Pair<String, String>>()
            val noms = mutableMapOf<String, Pair<String, String>>()

            try {
                // The same title given twice, after normalisation, is resolved and noted only
                // once.
                for ((artiste, titre) in titres.distinctBy { Normalisation.cleAime(it.first, it.second) }) {
                    // La clé *sûre* d’abord — le groupe exact.
                    val groupe = runCatching { app.obtenir.reference(artiste, titre)?.groupe }.getOrNull()
                    val exact = groupe?.let { client.chercher(LidarrAlbums.termeMbid(it)).firstOrNull() }

                    // Sinon on tranche *nous-mêmes* parmi les résultats de recherche.
                    val album = exact ?: LidarrAlbums.choixDOffice(
                        client.chercher(LidarrAlbums.terme(artiste, titre)), artiste,
                    )

                    if (album == null) unParUn += artiste to titre
                    else {
                        choisis += Normalisation.cleAime(artiste, titre) to album
                        noms[Normalisation.cleAime(artiste, titre)] = artiste to titre
                    }
                }
            } catch (e: ErreurLidarr) {
                // A Lidarr error while resolving stops before any send, and every title is
                // returned as not done.
                return@withContext BilanLotLidarr(0, 0, titres, e.message)
            }

            // Un envoi *par artiste*, albums sans doublon.
            var recus = 0
            var commande = 0
            // One send per artist MBID. Two titles from the same album send it once but both get
            // noted. For example, titles t1 and t2 on album A and t3 on album B give recus = 2 and
            // commande = 3.
            for ((_, lot) in choisis.groupBy { it.second.mbidArtiste }) {
                val codes = lot.map { it.second }.distinctBy { it.mbid }

                try {
                    val envoi = client.envoyer(codes, reglages)
                    verrou.withLock { noter(lot, envoi.idsAlbums) }
                    recus += codes.size
                    commande += lot.size
                    lot.forEach { noms.remove(it.first) }
                } catch (e: ErreurLidarr) {
                    // Groups already sent stay noted and counted. Those not yet reached are not
                    // sent.
                    return@withContext BilanLotLidarr(recus, commande, unParUn + noms.values, e.message)
                }
            }

            BilanLotLidarr(recus, commande, unParUn)
        }
    }

    /** Retient les albums envoyés comme demandes, avec leur id Lidarr s’il est connu. */
    private fun noter(choisis: List<Pair<String, AlbumLidarr>>, ids: Map<String, Int>) {
        if (choisis.isEmpty()) return

        // Seconds, not milliseconds. For example, 12_345_678 ms gives 12_345.
        val maintenant = System.currentTimeMillis() / 1000
        // Une demande déjà notée pour la même clé est remplacée.
        val edit = prefsDemandes.edit()
        // A new map, not the one in place. StateFlow only emits a value that differs by equals, so
        // mutating the current map would go unseen.
        val nouvelles = _demandes.value.toMutableMap()
        for ((cle, album) in choisis) {
            val demande = DemandeLidarr(
                cle = cle,
                mbidAlbum = album.mbid,
                mbidArtiste = album.mbidArtiste,
                titreAlbum = album.titre,
                idLidarr = ids[album.mbid],
                le = maintenant,
            )
            nouvelles[cle] = demande
            edit.putString(cle, SuiviLidarr.versJson(demande))
        }
        edit.apply()
        _demandes.value = nouvelles
    }

    /**
     * Où en sont les demandes : on interroge Lidarr quand
     * [SuiviLidarr.doitSuivre] le permet, puis on purge les anciennes.
     */
    suspend fun suivre(): Unit = verrou.withLock {
        val courantes = _demandes.value.values.toList()
        // Milliseconds here and in "suivi", but purger gets seconds (maintenant / 1000) to match
        // demandeLe.
        val maintenant = System.currentTimeMillis()
        if (!_vue.value.regle) return@withLock
        if (!SuiviLidarr.doitSuivre(courantes, prefs.getLong("suivi", 0L), maintenant)) return@withLock
        val client = client() ?: return@withLock
        // The attempt time is stored before the network call. A failed query therefore still
        // counts for doitSuivre, and the next try waits its turn.
        prefs.edit().putLong("suivi", maintenant).apply()

        val enCours = courantes.filter { !it.terminee }
        val suivies = withContext(Dispatchers.IO) {
            runCatching {
                val file = client.file()
                // D’abord les demandes qui ont un id Lidarr.
                val chercheUn = client.albums(enCours.mapNotNull { it.idLidarr })
                // Puis celles sans id, par MBID d’album.
                val sansId = enCours.filter { it.idLidarr == null }.map { it.mbidAlbum }.distinct()
                // An album that album() cannot return (null) is dropped from the list.
                val redemandees = sansId.mapNotNull { client.album(it) }

                // Any failure gives null and leaves the stored demands untouched. Every demand
                // goes in, including finished ones, while only the unfinished ones were queried.
                SuiviLidarr.appliquer(courantes, file, chercheUn + redemandees)
            }
        }.getOrNull() ?: return@withLock

        val purgees = SuiviLidarr.purger(suivies, maintenant / 1000)
        // The first apply is Kotlin's scope function on the editor and the last one writes. The
        // editor performs clear() before the puts whatever the call order, so purged demands
        // disappear and the kept ones are rewritten.
        prefsDemandes.edit().clear().apply {
            for (d in purgees) putString(d.cle, SuiviLidarr.versJson(d))
        }.apply()
        _demandes.value = purgees.associateBy { it.cle }
    }

    private companion object {
        private const val ALIAS = "acewebradio-lidarr"
    }
}
