/*
 * Coordinates two-way copying of music tracks and cover images between the phone and a paired PC,
 * and publishes busy text, progress, messages, conflicts and a success counter through one
 * StateFlow of EtatTransfert. Each public transfer takes a single Mutex and delegates to a
 * "SansVerrou" variant, so traiterDemandes can chain many transfers under one hold of the lock.
 * Pairing data comes from CoffreTransfert, and client() rebuilds a ClientTransfert from it on
 * every call. Every ErreurTransfert goes through erreur(), which can drop the pairing on 401 or
 * set a pasAvant deadline on 429; attendre() checks that deadline before network work.
 * actualiser() fills the inventories that the per-item transfers later look up by id.
 */
package fr.talraria.acemymusic.donnees

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.MusiqueTransfert
import fr.talraria.acemymusic.coeur.PartageAnalyses
import fr.talraria.acemymusic.coeur.PochetteManuelle
import fr.talraria.acemymusic.coeur.TransfertLocal
import fr.talraria.acemymusic.reseau.ClientTransfert
import fr.talraria.acemymusic.reseau.ErreurTransfert
import fr.talraria.acemymusic.reseau.Http
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Orchestre le transfert entre le téléphone et le PC appairé.
 */
class DepotTransfert(
    internal val context: Context,
    internal val musique: MusiqueLocale,
    internal val pochettes: StockPochettes,
) {

    /**
     * Holds the paired PC and its key; the initial state and every client() call read from it, so
     * clearing it makes every network entry point return early.
     */
    internal val coffre = CoffreTransfert(context)

    /**
     * appairer starts true when either the PC or the key is missing, the same case in which
     * connexion() returns null.
     */
    internal val _etat = MutableStateFlow(
        EtatTransfert(
            pc = coffre.pc(),
            appairer = coffre.pc() == null || coffre.cle() == null,
        ),
    )

    /** État public du transfert. */
    val etat: StateFlow<EtatTransfert> = _etat.asStateFlow()

    /**
     * Returns null only when no PC is stored; a missing key still yields a client, built with a
     * null key.
     */
    private fun client(): ClientTransfert? {
        val pc = coffre.pc() ?: return null
        return ClientTransfert(pc.hote, pc.port, pc.empreinte, coffre.cle(), Http.USER_AGENT)
    }

    /**
     * Serialises pairing, inventory and transfers. The SansVerrou helpers assume it is already
     * held, and kotlinx Mutex is not reentrant, so calling a public wrapper from inside the lock
     * would suspend forever.
     */
    private val verrou = Mutex()
    /**
     * Downloads land here as "<id>.part" before ranger copies them to the public Music folder; the
     * directory is created once, at construction.
     */
    private val dossierPart = File(context.cacheDir, "transfert").apply { mkdirs() }
    /**
     * Digest cache mapping an audio key to "taille:modifie:sha256"; only inventaire reads and
     * rewrites it.
     */
    private val fichierSha = File(context.filesDir, "transfert-sha.json")
    private val serSha = MapSerializer(String.serializer(), String.serializer())

    /** (PC, clé) du PC appairé, ou null s'il manque l'un des deux. */
    internal fun connexion(): Pair<PcAppaire, String>? {
        val pc = coffre.pc() ?: return null
        return coffre.cle()?.let { pc to it }
    }

    /** Morceaux du téléphone par identifiant, établis au dernier inventaire. */
    private var morceaux: Map<String, Morceau> = emptyMap()
    /**
     * Volatile so a write made by annuler() from another thread is seen by the transfer running on
     * Dispatchers.IO; each transfer resets it to false before it starts.
     */
    @Volatile
    internal var annuler = false
    /**
     * Holds "cle|lastModified" strings of phone images already handled for PC requests, so
     * repeated requests for the same file version are skipped.
     */
    private val imagesDemandeesFaites = mutableSetOf<String>()

    /** Demande l'interruption du transfert en cours. */
    fun annuler() {
        annuler = true
    }

    /** Appaire le téléphone avec le PC décrit par le texte d'appairage. */
    suspend fun appairer(texte: String): Boolean = verrou.withLock {
        // A null token stops pairing here with a message and no network call.
        val jeton = TransfertLocal.lireAppairage(texte)
        if (jeton == null) {
            _etat.update { it.copy(message = "Code d'appairage illisible ou adresse hors du réseau local.") }
            return@withLock false
        }
        _etat.update { it.copy(occupe = "Appairage avec ${jeton.nomPc}…", message = null) }
        try {
            // Built with a null key, since the pairing exchange is what yields the key.
            val provisoire = ClientTransfert(jeton.hote, jeton.port, jeton.empreinte, null, Http.USER_AGENT)
            val reponse = withContext(Dispatchers.IO) { appairerAppareil(provisoire, jeton) }
            // The name sent back by the PC wins unless it is blank, in which case the name from
            // the token is kept.
            val pc = PcAppaire(
                jeton.hote, jeton.port, jeton.empreinte,
                reponse.pc.ifBlank { jeton.nomPc },
                reponse.appareil,
            )
            // Saved before the state is published, so any client() call made afterwards carries
            // the new key.
            coffre.enregistrer(pc, reponse.cle)
            // The whole state is replaced rather than copied, which discards inventories,
            // conflicts and any pasAvant left over from an earlier PC.
            _etat.value = EtatTransfert(pc = pc, appairer = false, message = "Appairé avec ${pc.nom}.")
            true
        } catch (e: ErreurTransfert) {
            _etat.update { it.copy(occupe = null, message = e.message) }
            false
        }
    }

    /** Oublie le PC appairé et sa clé, et révoque côté PC. */
    suspend fun oublier() = verrou.withLock {
        // client() must run before coffre.oublier(), since afterwards it returns null; any
        // revocation failure is swallowed so the local pairing is forgotten even when the PC is
        // unreachable.
        runCatching { withContext(Dispatchers.IO) { client()?.revoquer() } }
        coffre.oublier()
        _etat.value = EtatTransfert(message = "PC oublié.")
    }

    /**
     * Turns a transfer error into state; every branch clears occupe and progression so the busy
     * display always ends.
     */
    private fun erreur(e: ErreurTransfert) {
        when {
            // Clé refusée : on oublie le PC et on redemande l'appairage.
            e.code == 401 -> {
                coffre.oublier()
                _etat.update {
                    it.copy(pc = null, message = e.message, appairer = true, occupe = null, progression = null)
                }
            }
            // Trop de requêtes : on attend le délai demandé par le PC.
            e.code == 429 -> {
                // Example: retryApres 5 gives "5 s" and pasAvant = now + 5000 ms; null gives 60 s;
                // 0 is shown as "0 s" but waits 1 s; 10000 is shown as is but waits 3600 s.
                val delaiS = e.retryApres ?: 60L
                _etat.update {
                    it.copy(
                        occupe = null, progression = null,
                        message = "${e.message} Nouvel essai dans $delaiS s.",
                        pasAvant = System.currentTimeMillis() + delaiS.coerceIn(1L, 3600L) * 1000,
                    )
                }
            }

            // Transfert annulé.
            e.code == -1 ->
                _etat.update { it.copy(occupe = null, progression = null, message = "Transfert interrompu (reprise possible).") }
            else -> _etat.update { it.copy(occupe = null, progression = null, message = e.message) }
        }
    }

    /**
     * True while the current time is before pasAvant; each network entry point then returns
     * without a message.
     */
    private fun attendre(): Boolean = System.currentTimeMillis() < _etat.value.pasAvant

    /**
     * Inventaire des deux côtés + comparaison. Les erreurs du PC s'affichent
     * dans l'état.
     */
    suspend fun actualiser() = verrou.withLock {
        // Without a paired PC the inventory is skipped silently.
        val c = client() ?: return@withLock
        if (attendre()) return@withLock
        try {
            _etat.update { it.copy(occupe = "Inventaire du PC…", message = null) }
            // tronque comes back with the list and is stored in the state as is.
            val (musPc, tronque) = withContext(Dispatchers.IO) { c.musiques() }
            _etat.update { it.copy(occupe = "Inventaire du téléphone…") }
            val musApp = withContext(Dispatchers.IO) { inventaire() }
            // The comparison is computed against the phone inventory just built, so both sides
            // describe the same moment.
            val comparaison = withContext(Dispatchers.IO) { comparerMusiquesAppareil(c, musApp) }
            val imgsPc = withContext(Dispatchers.IO) { c.images(true) }
            // One update publishes everything at once; appairer is set false because the
            // authenticated calls above succeeded.
            _etat.update {
                it.copy(
                    occupe = null, progression = null, appairer = false,
                    musiquesPc = musPc, musiquesAppareil = musApp,
                    comparaison = comparaison, tronque = tronque,
                    imagesPc = imgsPc, imagesAppareil = imagesAppareil(),
                )
            }
            // Partage des analyses des sons avec le PC.
            withContext(Dispatchers.IO) { echangerAnalyses(c) }
        } catch (e: ErreurTransfert) {
            // Only errors from the inventory steps reach here; echangerAnalyses runs inside its
            // own runCatching and never throws.
            erreur(e)
        }
    }

    /**
     * Échange les résultats d'analyse des sons avec le PC et réclame les
     * décodages manquants. En cas d'échec, rien n'est marqué comme envoyé.
     */
    internal fun echangerAnalyses(
        c: ClientTransfert,
        donner: List<String> = emptyList(),
        demande: List<String> = emptyList(),
    ) {
        // The store is written only after the PC call returns a response, so any failure before
        // that, including a null response, leaves every entry unmarked.
        runCatching {
            val radios = context.radios
            val analyses = radios.local.analysesSon
            val carte = analyses.charger()
            // Les analyses à donner en priorité passent devant les autres envois.
            val nouveaux = donner.mapNotNull { carte[it] }.filter(PlanAnalysesSon::faite)
            // Example: donner = ["a"] with "a" done, and aDonnerAuPc returns [b, a]; the list
            // becomes [a, b, a], then [a, b] after distinctBy, and at most 200 entries are sent.
            val envois = PlanAnalysesSon
                .aDonnerAuPc(carte.values)
                .let { nouveaux + it }
                .distinctBy { it.cle }
                .take(200)
            val cles = radios.locaux.fiches.value.values.mapNotNull { fiche -> fiche.cleAudio }
            // Explicit requests come first, then the keys still to decode among all known fiches;
            // anything that fails estCle is dropped, and duplicates are removed before the cap of
            // 200.
            val demandes = (demande + PlanAnalysesSon.aDecoder(cles, carte)).filter(PartageAnalyses::estCle).distinct().take(200)
            // With nothing to send or ask for, no request is made at all.
            if (envois.isEmpty() && demandes.isEmpty()) return@runCatching
            val recues = c.analyses(envois.map(PlanAnalysesSon::fiche), demandes) ?: return@runCatching
            val maintenant = System.currentTimeMillis() / 1000
            // Sent entries are marked pcConnu only after the PC has answered, which keeps them
            // queued after a failed exchange.
            analyses.ranger(envois.map { it.copy(pcConnu = true) })
            // The map is reloaded after the previous ranger so each received result is merged with
            // the entry just updated; maintenant is in seconds.
            val presentes = analyses.charger()
            analyses.ranger(recues.mapNotNull { PlanAnalysesSon.recue(it, presentes[it.cle], "pc", maintenant) })
        }
    }

    internal suspend fun inventaire(): List<MusiqueTransfert> {
        val morceaux = musique.actualiser()
        // Ids become "t" + id with '-' turned into 'n', e.g. -42 gives "tn42"; versPcSansVerrou
        // looks up this map with the same form.
        this.morceaux = morceaux.associateBy { "t${it.id}".replace('-', 'n') }
        // A missing or unreadable cache file gives an empty map, so every digest is computed
        // again.
        val caches: Map<String, String> = runCatching {
            Json.decodeFromString(serSha, fichierSha.readText())
        }.getOrDefault(emptyMap())
        val aJour = caches.toMutableMap()
        val empreintesVivantes = mutableSetOf<String>()
        val resultat = morceaux.mapIndexed { i, m ->
            val cle = "t${m.id}".replace('-', 'n')
            val radio = context.radios.locaux.fiche(m.id)
            // Clé audio de la fiche si elle est connue, sinon l'identifiant du
            // morceau, qui sert aussi à relire un ancien cache.
            val cleAudio = radio?.cleAudio ?: cle
            val signature = "${m.taille}:${m.modifie}"
            // A fiche digest is reused when its size and date match; otherwise a cache entry is
            // used only if it starts with the current signature. Example: taille 5000 and modifie
            // 1700 give "5000:1700"; "5000:1700:abc" yields "abc", while "5000:1699:abc" forces a
            // new hash.
            val connue = radio?.takeIf { it.cleAudio != null && it.taille == m.taille && it.modifie == m.modifie }?.sha256
                ?: (aJour[cleAudio] ?: aJour[cle])?.takeIf { it.startsWith("$signature:") }?.substringAfterLast(':')
            // Only on a miss is the file read and hashed; a failed open or read leaves sha null,
            // and the track is still listed but with no digest and no cache entry.
            val sha = connue ?: runCatching {
                // Example: the 3rd of 4 tracks shows "(3/4)" with progression 0.75.
                _etat.update { it.copy(occupe = "Empreintes des musiques du téléphone (${i + 1}/${morceaux.size})…", progression = (i + 1f) / morceaux.size) }
                context.contentResolver.openInputStream(musique.uri(m.id))?.let { ClientTransfert.sha256(it) }
            }.getOrNull()
            if (sha != null) {
                // Stored under cleAudio, so an entry first found under the track key moves to the
                // audio key once the fiche has one.
                aJour[cleAudio] = "$signature:$sha"
                empreintesVivantes += cleAudio
            }
            MusiqueTransfert(
                id = cle,
                cle = TransfertLocal.cleSouple(m.artiste, m.titre),
                nom = m.nom.takeIf { it.isNotBlank() } ?: "${m.artiste} - ${m.titre}",
                artiste = m.artiste,
                titre = m.titre,
                taille = m.taille,
                duree = (m.dureeMs / 1000).takeIf { it > 0 },
                sha256 = sha,
                modifie = m.modifie,
            )
        }
        // Only entries for tracks that got a digest in this pass are kept, so removed tracks leave
        // the cache; a write failure is ignored.
        runCatching {
            val aConserver = aJour.filterKeys { it in empreintesVivantes }

            fichierSha.writeText(Json.encodeToString(serSha, aConserver))
        }
        return resultat
    }

    /**
     * Lists chosen covers whose file still exists, then cached covers, where the cache key also
     * serves as url and le is the file time in seconds.
     */
    fun imagesAppareil(): List<ImageAppareil> {
        // Pochettes choisies à la main, puis jaquettes en cache.
        val choisies = pochettes.choisies.value.mapNotNull { (cle, m) ->
            pochettes.fichier(cle).takeIf { it.isFile }?.let { f ->
                ImageAppareil(
                    TransfertLocal.cleSouple(m.artiste, m.titre),
                    "choisie", m.artiste, m.titre, null, m.le, f,
                )
            }
        }
        val caches = pochettes.jaquettesCache().map { (cle, f) ->
            ImageAppareil(
                cle,
                "cache", url = cle, le = f.lastModified() / 1000, fichier = f,
            )
        }
        return choisies + caches
    }

    /**
     * Copie une musique du PC vers le téléphone : téléchargement dans le
     * cache privé, puis recopie dans Music/acemymusic/.
     */
    suspend fun versTelephone(id: String) = verrou.withLock {
        // Public entry; traiterDemandes calls the unlocked variant directly because it already
        // holds the lock.
        versTelephoneSansVerrou(id)
    }

    private suspend fun versTelephoneSansVerrou(id: String) {
        // Returns silently without a client or while a 429 wait is active.
        val c = client() ?: return
        if (attendre()) return
        // Musique cherchée dans l'inventaire connu, sinon redemandée au PC.
        val musiquePc = _etat.value.musiquesPc.find { it.id == id }
            ?: runCatching { withContext(Dispatchers.IO) { traiterDemandesMusiques(c) } }
                .getOrNull()
                ?.find { it.id == id }
        // Falls back to "<id>.mp3" when the PC name is unknown or nomPropre returns null.
        val nomFinal = TransfertLocal.nomPropre(musiquePc?.nom) ?: "$id.mp3"
        // Reset so a cancel requested during an earlier transfer does not stop this one.
        annuler = false
        try {
            _etat.update { it.copy(occupe = "Copie vers le téléphone : $nomFinal", progression = 0f, message = null) }
            // The part file is named after the PC id, so later attempts for the same id use the
            // same path.
            val part = File(dossierPart, "$id.part")
            val sha = withContext(Dispatchers.IO) { telechargerPart(c, id, part, musiquePc, this@DepotTransfert) }
            // Runs while the downloaded part file still exists; ranger deletes it once the copy
            // succeeds.
            val clePc = withContext(Dispatchers.IO) { versTelephoneSansVerrouCleRecue(nomFinal, part) }
            val nomRecu = withContext(Dispatchers.IO) { ranger(part, nomFinal) }
            // Asks the PC for the analysis of the received audio when a key came back.
            withContext(Dispatchers.IO) { echangerAnalyses(c, demande = listOfNotNull(clePc)) }
            withContext(Dispatchers.IO) { versTelephoneSansVerrouEnvoi(c, id, sha) }
            withContext(Dispatchers.IO) { versTelephoneSansVerrouRecu(sha, nomRecu, musiquePc, nomFinal) }
            // Removes the id from pcSeulement and drops pairs whose second item is that id; a null
            // comparison stays null.
            _etat.update { e ->
                e.copy(
                    occupe = null, progression = null, message = "Reçu : $nomRecu",
                    faits = e.faits + 1,
                    comparaison = e.comparaison?.copy(
                        pcSeulement = e.comparaison.pcSeulement - id,
                        doublons = e.comparaison.doublons.filter { it.second != id },
                    ),
                )
            }
        } catch (e: ErreurTransfert) {
            erreur(e)
        }
    }

    /** Recopie le fichier reçu vers Music/acemymusic/ (MediaStore, sinon fichier direct). */
    internal fun ranger(part: File, nomVoulu: String): String {
        // Example: "Song.FLAC" looks up ".flac"; a name without a dot looks up "." and, like any
        // unknown extension, falls back to audio/mpeg.
        val mime = TransfertLocal.TYPES_AUDIO[
            "." + nomVoulu.substringAfterLast('.', "").lowercase(),
        ] ?: "audio/mpeg"
        // Sous Android 10+ : écriture dans Music/acemymusic/ via MediaStore.
        // Sinon : écriture directe puis déclaration au scanneur.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val dossier = "${Environment.DIRECTORY_MUSIC}/acemymusic/"
            val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            // Noms déjà présents dans ce dossier, pour éviter les collisions.
            val existants = buildSet {
                // Names are lowercased on both sides, so the collision check ignores case.
                context.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                    "${MediaStore.MediaColumns.RELATIVE_PATH} = ?", arrayOf(dossier), null)?.use { c ->
                    while (c.moveToNext()) add((c.getString(0) ?: "").lowercase())
                }
            }
            // nomLibre receives a predicate telling which names are taken, here the set read from
            // MediaStore.
            val nomFinal = TransfertLocal.nomLibre(nomVoulu) { it.lowercase() in existants }
            val valeurs = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, nomFinal)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, dossier)
                // IS_PENDING 1 keeps the new entry hidden from other apps until the copy is
                // finished and the flag is set back to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = context.contentResolver.insert(collection, valeurs)
                ?: throw ErreurTransfert(0, "mediastore")
            try {
                context.contentResolver.openOutputStream(uri, "w")?.use { out ->
                    part.inputStream().use { it.copyTo(out) }
                } ?: error("écriture")
                valeurs.clear()
                valeurs.put(MediaStore.MediaColumns.IS_PENDING, 0)
                context.contentResolver.update(uri, valeurs, null, null)
                // The part file is deleted only after the entry is published.
                part.delete()
                nomFinal
            } catch (e: Exception) {
                // The half-written entry is removed and any failure is reported as
                // ErreurTransfert(0, "ecriture"); the part file stays in place.
                runCatching { context.contentResolver.delete(uri, null, null) }
                throw ErreurTransfert(0, "ecriture")
            }
        } else {
            val dossier = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "acemymusic")
            dossier.mkdirs()
            val nomFinal = TransfertLocal.nomLibre(nomVoulu) { File(dossier, it).exists() }
            // The copy goes to a hidden dot-prefixed file first and is renamed, so the final name
            // only appears once complete.
            val tmp = File(dossier, ".$nomFinal.part")
            try {
                part.copyTo(tmp, overwrite = true)
            } catch (e: Exception) {
                tmp.delete()
                throw ErreurTransfert(0, "ecriture")
            }
            if (!tmp.renameTo(File(dossier, nomFinal))) {
                tmp.delete()
                throw ErreurTransfert(0, "ecriture")
            }
            part.delete()
            // Tells the media scanner about the new file, since nothing here registers it through
            // MediaStore.
            MediaScannerConnection.scanFile(context, arrayOf(File(dossier, nomFinal).path), arrayOf(mime), null)
            nomFinal
        }
    }

    /**
     * Copie un morceau du téléphone vers le PC.
     */
    suspend fun versPc(idAppareil: String) = verrou.withLock {
        versPcSansVerrou(idAppareil)
    }

    private suspend fun versPcSansVerrou(idAppareil: String) {
        val c = client() ?: return
        if (attendre()) return
        // Needs the phone inventory from actualiser and the matching morceaux entry; without them
        // it returns silently.
        val musique = _etat.value.musiquesAppareil.find { it.id == idAppareil } ?: return
        val morceau = morceaux[idAppareil] ?: return
        // A name rejected by nomPropre ends with a message instead of a transfer.
        val voulu = TransfertLocal.nomPropre(musique.nom)
            ?: return _etat.update { it.copy(message = "Extension non prise en charge par le PC : ${musique.nom}") }
        // A track without a digest is skipped silently.
        val sha = musique.sha256 ?: return
        annuler = false
        try {
            _etat.update { it.copy(occupe = "Copie vers le PC : $voulu", progression = 0f, message = null) }
            // A null idPc is reported as the file already being on the PC.
            val idPc = withContext(Dispatchers.IO) { versPcSansVerrouEnvoi(c, voulu, musique, sha, morceau) }
            withContext(Dispatchers.IO) {
                // The analysis of this track is pushed ahead of the other pending ones.
                echangerAnalyses(c, donner = listOfNotNull(context.radios.locaux.fiche(morceau.id)?.cleAudio))
            }
            _etat.update {
                it.copy(
                    occupe = null, progression = null,
                    message = if (idPc == null) "Déjà sur le PC : $voulu" else "Envoyé au PC : $idPc",
                    faits = it.faits + 1,
                    comparaison = it.comparaison?.copy(
                        appareilSeulement = it.comparaison.appareilSeulement - idAppareil,
                    ),
                )
            }
        } catch (e: ErreurTransfert) {
            erreur(e)
        }
    }

    /**
     * Copie une image du PC vers le téléphone. Une image locale plus récente
     * est signalée comme conflit au lieu d'être écrasée, sauf confirmation.
     */
    suspend fun imageVersTelephone(id: String, confirmer: Boolean = false) {
        verrou.withLock {
            imageVersTelephoneSansVerrou(id, confirmer)
        }
    }

    private suspend fun imageVersTelephoneSansVerrou(id: String, confirmer: Boolean) {
        val c = client() ?: return
        if (attendre()) return
        // Only images present in the last PC image inventory can be fetched.
        val image = _etat.value.imagesPc.find { it.id == id } ?: return

        try {
            // Only "choisie" images are checked for a conflict; cached covers are saved without
            // that check.
            if (image.source == "choisie") {
                val local = pochettes.choisies.value[PochetteManuelle.cle(image.artiste, image.titre)]
                // A conflict replaces any earlier one with the same id, is marked versPc = false,
                // and nothing is downloaded.
                if (TransfertLocal.plusRecenteIci(local?.le, false, image.le, confirmer)) {
                    _etat.update {
                        val sans = it.conflits.filter { conflit -> conflit.id != id }
                        it.copy(
                            conflits = sans + ConflitImage(false, id, "${image.artiste} – ${image.titre}"),
                        )
                    }
                    return
                }
            }
            val octets = withContext(Dispatchers.IO) { c.image(id, image.sha256) }
            val enregistre = if (image.source == "choisie") {
                // A date of 0 or less is passed as null.
                val le = image.le.takeIf { it > 0 }
                pochettes.enregistrer(image.artiste, image.titre, octets, null, null, le).isSuccess
            } else {
                val url = image.url
                // A cached cover without a url is counted as not saved.
                url != null && withContext(Dispatchers.IO) { pochettes.rangerCache(url, octets) }
            }
            // Example: a blank title with url "u" shows "u"; with neither, an empty name.
            val nom = image.titre.takeIf(String::isNotBlank) ?: image.url ?: ""
            if (!enregistre)
                _etat.update { it.copy(message = "Image illisible : $nom") }
            else {
                // The hash is sent only once the image has been saved.
                withContext(Dispatchers.IO) { envoyerHashImage(c, id, octets) }
                _etat.update {
                    it.copy(
                        message = "Image reçue : $nom",

                        conflits = it.conflits.filter { conflit -> conflit.id != id },

                        faits = it.faits + 1,
                    )
                }
            }
        } catch (e: ErreurTransfert) {
            erreur(e)
        }
    }

    /**
     * Sends a phone image to the PC under the lock; confirmer is passed to the PC with the image.
     */
    suspend fun imageVersPc(cle: String, confirmer: Boolean = false) {
        verrou.withLock {
            imageVersPcSansVerrou(cle, confirmer)
        }
    }

    private suspend fun imageVersPcSansVerrou(cle: String, confirmer: Boolean) {
        val c = client() ?: return
        if (attendre()) return
        // Les images du téléphone sont relues au moment de l'envoi.
        val image = imagesAppareil().find { it.cle == cle } ?: return
        try {
            // The whole file is read into memory before sending.
            val octets = withContext(Dispatchers.IO) { image.fichier.readBytes() }
            val statut = withContext(Dispatchers.IO) {
                c.envoyerImage(
                    octets, image.source, image.artiste, image.titre, image.le, image.url,
                    confirmer,
                )
            }
            _etat.update {
                // Only conflicts toward the PC with this key are removed; phone-side conflicts
                // with the same id stay.
                val sans = it.conflits.filter { conflit -> !conflit.versPc || conflit.id != cle }
                it.copy(
                    message = if (statut == "deja_present") "Image déjà sur le PC." else "Image envoyée au PC.",
                    conflits = sans,
                    faits = it.faits + 1,
                )
            }
        } catch (e: ErreurTransfert) {
            // Le PC a une image plus récente : le conflit est présenté pour confirmation.
            if (e.erreur == "plus_recente")
                // Any previous conflict toward the PC for this key is replaced by the new one.
                _etat.update {
                    val sans = it.conflits.filter { conflit -> !conflit.versPc || conflit.id != cle }

                    it.copy(

                        message = e.message,

                        conflits = sans + ConflitImage(true, cle, "${image.artiste} – ${image.titre}"),
                    )
                }
            else erreur(e)
        }
    }

    /**
     * Exécute les demandes de transfert posées depuis le PC : musiques
     * d'abord, puis images. Ne fait rien si un transfert est déjà en cours
     * ou si le PC impose une attente.
     */
    suspend fun traiterDemandes() {
        // Returns early without a client.
        val c = client() ?: return
        // isLocked is only a snapshot; if another caller takes the lock first, withLock below
        // waits for it.
        if (attendre() || verrou.isLocked) return
        val demandes = try {
            // Relevé hors verrou : rien à faire tant que le PC ne demande rien.
            withContext(Dispatchers.IO) { c.demandes() }
        } catch (e: ErreurTransfert) {
            erreur(e)
            return
        }
        // An empty set of requests ends here without touching the lock.
        if (demandes.vide) return
        verrou.withLock {
            // Inventories are loaded only when empty and needed; failures are ignored, and the
            // per-item lookups below then return silently.
            if (_etat.value.musiquesPc.isEmpty() && demandes.versAppareil.isNotEmpty())
                runCatching {
                    val liste = withContext(Dispatchers.IO) { traiterDemandesMusiques(c) }
                    _etat.update {
                        it.copy(
                            musiquesPc = liste,
                        )
                    }
                }
            if (_etat.value.imagesPc.isEmpty() && demandes.imagesVersAppareil.isNotEmpty())
                runCatching {
                    val liste = withContext(Dispatchers.IO) { traiterDemandesImages(c) }
                    _etat.update {
                        it.copy(
                            imagesPc = liste,
                        )
                    }
                }
            if (_etat.value.musiquesAppareil.isEmpty() && demandes.versPc.isNotEmpty())
                runCatching {
                    val liste = withContext(Dispatchers.IO) { inventaire() }
                    _etat.update {
                        it.copy(
                            musiquesAppareil = liste,
                        )
                    }
                }
            // Each loop stops the whole batch as soon as a 401 asks for pairing or a 429 sets a
            // wait.
            for (id in demandes.versAppareil) {
                if (_etat.value.appairer) return@withLock
                if (attendre()) return@withLock
                versTelephoneSansVerrou(id)
            }
            for (id in demandes.versPc) {
                if (_etat.value.appairer) return@withLock
                if (attendre()) return@withLock
                versPcSansVerrou(id)
            }
            for (cle in demandes.imagesVersAppareil) {
                if (_etat.value.appairer) return@withLock
                if (attendre()) return@withLock
                imageVersTelephoneSansVerrou(cle, false)
            }
            for (cle in demandes.imagesVersPc) {
                if (_etat.value.appairer) return@withLock
                if (attendre()) return@withLock
                // Le PC peut renvoyer la même demande tant qu'il n'a pas
                // constaté l'arrivée : chaque version du fichier (clé + date
                // de modification) n'est envoyée qu'une fois.
                val image = imagesAppareil().find { it.cle == cle } ?: continue
                // Example: key "k1" with a file time of 1234 gives "k1|1234"; a rewritten file
                // gets a new time and is sent again.
                val empreinte = "$cle|${image.fichier.lastModified()}"
                // A key|date pair, for example "k1|1234", is recorded only once it has been sent
                // successfully or shown as a conflict. The set lives only in memory, so after a
                // restart the file is sent once more.
                if (empreinte !in imagesDemandeesFaites) {
                    // imageVersPcSansVerrou returns nothing, so success is detected by faits
                    // growing or a conflict toward the PC appearing for this key.
                    val avant = _etat.value.faits
                    imageVersPcSansVerrou(cle, false)
                    if (_etat.value.faits > avant || _etat.value.conflits.any { it.versPc && it.id == cle })
                        imagesDemandeesFaites += empreinte
                }
            }
        }
    }

    /**
     * Clears only the message and leaves every other field of the state as it is.
     */
    fun effacerMessage() = _etat.update { it.copy(message = null) }

    /**
     * Removes the conflict by equality, so only an identical ConflitImage is dropped.
     */
    fun ignorerConflit(c: ConflitImage) =
        _etat.update {
            it.copy(conflits = it.conflits - c)
        }
}
