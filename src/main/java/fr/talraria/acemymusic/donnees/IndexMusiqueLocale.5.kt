package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.IndexFichiers
import fr.talraria.acemymusic.coeur.IndexLocal
import fr.talraria.acemymusic.coeur.MeilleurFichier
import fr.talraria.acemymusic.coeur.MemeFichier
import fr.talraria.acemymusic.coeur.Qualite
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class IndexMusiqueLocale(
    private val contexte: Context,
    private val musique: MusiqueLocale,
    private val local: DepotLocal,
) {
    @Volatile private var dernierParcours = 0L
    private val _index = MutableStateFlow<Map<String, Long>>(emptyMap())
    val index: StateFlow<Map<String, Long>> = _index
    private val _fiches = MutableStateFlow<Map<Long, FichierIndexe>>(emptyMap())
    private val prefs: SharedPreferences = contexte.getSharedPreferences("index-local", Context.MODE_PRIVATE)
    private val _releve = MutableStateFlow(Releve(0L, 0L, 0, 0, 0))
    @Volatile private var associations: Map<String, String> = emptyMap()
    private val disparusRecents = ConcurrentHashMap<Long, FichierIndexe>()

    /** Empreinte des entrées (importations, associations, refus) de la dernière
     *  carte : évite une reconstruction inutile quand rien n'a changé. */
    @Volatile private var empreinteEntrees = -1

    /**
     * Relit la bibliothèque, **sans** verrou : compare le MediaStore (et, si
     * [dossiers], les dossiers suivis) à l'index, enregistre les écarts puis
     * reconstruit la carte locale.
     */
    private suspend fun relireSansVerrou(dossiers: Boolean) {
        // Monotonic clock, used only to measure how long this pass takes.
        val depart = SystemClock.elapsedRealtime()
        // Seconds since the epoch, used for `vu` and the report.
        val maintenant = System.currentTimeMillis() / 1000
        val map0 = _fiches.value
        // Un MediaStore illisible compte pour vide.
        val mediastore = runCatching { musique.mediaStore() }.getOrDefault(emptyList())
        val dossiersParcourus: List<DossiersMusique.Parcouru>? = if (dossiers) {
            dernierParcours = SystemClock.elapsedRealtime()
            // A failed folder scan gives null, which is handled like no scan at all, not like
            // empty folders. `dernierParcours` is set before the scan, so it also counts failed
            // attempts.
            runCatching { musique.dossiers.parcourirDetaille(associations.values.filter { it.isNotEmpty() }) }.getOrNull()
        } else null
        // Un fichier des dossiers n'est retenu que si le MediaStore ne l'a pas
        // déjà au même nom et à la même taille.
        val ensembleMediastore = mediastore.map { it.morceau.nom.lowercase() to it.morceau.taille }.toSet()
        val dossiersSig = dossiersParcourus?.filterNot { (it.morceau.nom.lowercase() to it.morceau.taille) in ensembleMediastore }

        // Fiches comparées ce tour : celles du MediaStore, ou toutes si les
        // dossiers ont été parcourus.
        val fichesArelire = map0.values.filter { dossiersSig != null || it.source == "mediastore" }
        // Signature de ce qui est lu maintenant. Les dossiers n'ont pas
        // d'étiquettes : leur signature n'en porte pas.
        val nouveaute = mediastore.map {
            IndexFichiers.Signature(
                it.morceau.id, it.morceau.taille, it.morceau.modifie,
                IndexFichiers.etiquettes(relireSansVerrouAvecAnnee(map0, it.morceau)),
            )
        } + (dossiersSig ?: emptyList()).map {
            IndexFichiers.Signature(it.morceau.id, it.morceau.taille, it.morceau.modifie)
        }
        // Signature du catalogue déjà indexé.
        val cache = fichesArelire.associate { fiche ->
            fiche.id to IndexFichiers.Signature(
                fiche.id, fiche.taille, fiche.modifie,
                // Étiquettes reconstruites depuis l'index, pour le MediaStore seulement.
                if (fiche.source == "mediastore")
                    IndexFichiers.etiquettes(morceau(fiche))
                else 0,
            )
        }
        val ecarts = IndexFichiers.ecarts(cache, nouveaute).let { brut ->
            // Un fichier du MediaStore qui y figure encore avec moins de 2 s de
            // durée n'est pas compté comme disparu.
            brut.copy(disparus = brut.disparus.filterNot { id ->
                map0[id]?.source == "mediastore" && musique.dureeMediaStore(id)?.let { it < 2000L } == true
            })
        }
        // Un fichier qu'il faut relire ce balayage : du neuf, ou un fichier modifié.
        val aRelire = (ecarts.nouveaux + ecarts.modifies).toHashSet()
        val lus = mutableListOf<FichierIndexe>()
        for (ligne in mediastore) {
            if (ligne.morceau.id !in aRelire) continue
            // Une année absente est lue dans le fichier, pour les MP3 seulement.
            val morceau = if (ligne.morceau.annee == null && AnneeFichier.mp3(ligne.morceau.nom, ligne.mime)) {
                ligne.morceau.copy(annee = AnneeFichier.lire(contexte, musique.uri(ligne.morceau.id)))
            } else {
                ligne.morceau
            }
            val (verifie, selection) = techniqueMediaStore(ligne)
            val uri = musique.uri(morceau.id).toString()
            // The first-seen time of a known file is kept; only a new id takes `maintenant`.
            val ancienVu = map0[morceau.id]?.vu ?: maintenant
            lus += FichierIndexe(
                id = morceau.id, uri = uri, nom = morceau.nom, dossier = ligne.dossier,
                taille = morceau.taille, modifie = morceau.modifie, dureeMs = morceau.dureeMs,
                artiste = morceau.artiste, titre = morceau.titre, album = morceau.album,
                albumId = morceau.albumId, annee = morceau.annee,
                IndexFichiers.cles(morceau).joinToString("\n"), mime = ligne.mime,
                IndexFichiers.format(morceau.nom, ligne.mime), IndexFichiers.debitKbps(morceau.taille, morceau.dureeMs, ligne.debitBps), selection,
                verifie,
                vu = ancienVu, source = "mediastore",
            )
        }
        // Fichiers des dossiers suivis absents du MediaStore. `vu` est repris
        // s'il existe, sinon `maintenant`.
        for (sig in dossiersSig ?: emptyList()) {
            if (sig.morceau.id !in aRelire) continue
            val m = sig.morceau
            val e = sig.entree
            val ancienVu = map0[m.id]?.vu ?: maintenant
            // The cover key is only set when the folder entry has a cover.
            val saveKey = if (e.pochette) pochetteDossier(m.id) else null
            lus += FichierIndexe(
                id = m.id, uri = sig.uri, nom = m.nom, dossier = sig.dossier,
                taille = m.taille, modifie = m.modifie, dureeMs = m.dureeMs,
                artiste = m.artiste, titre = m.titre, album = m.album,
                // albumId null : pas de pochette MediaStore.
                albumId = null, annee = m.annee,
                IndexFichiers.cles(m).joinToString("\n"), mime = e.mime,
                IndexFichiers.format(m.nom, e.mime),
                IndexFichiers.debitKbps(m.taille, m.dureeMs, e.debitBps), e.frequenceHz,
                saveKey,
                vu = ancienVu, source = "dossier",
            )
        }
        // Rattrapage unique des années des MP3 déjà indexés depuis le MediaStore.
        // Flag `annees-etiquettes-lues` posé après le premier passage : un seul
        // balayage lent, pas à chaque démarrage.
        if (mediastore.isNotEmpty() && !prefs.getBoolean("annees-etiquettes-lues", false)) {
            // Files already read this pass are skipped so the same id is not added to `lus` twice.
            val dejaRempli = lus.map { it.id }.toHashSet()
            for (fiche in map0.values) {
                if (fiche.source == "mediastore" && fiche.annee == null
                    && fiche.id !in dejaRempli
                    && fiche.id !in ecarts.disparus
                    && AnneeFichier.mp3(fiche.nom, fiche.mime)
                ) {
                    val annee = AnneeFichier.lire(contexte, Uri.parse(fiche.uri))
                    if (annee != null) {
                        lus += fiche.copy(annee = annee)
                    }
                }
            }
            // The flag is set after the loop even if some years were not found. It is only reached
            // with a non-empty MediaStore, so an unreadable one does not use up the single pass.
            prefs.edit().putBoolean("annees-etiquettes-lues", true).apply()
        }
        // Les identifiants ne sont accrochés ici que pour un petit lot de fichiers.
        if (lus.size <= 50) {
            for (i in lus.indices) lus[i] = IdentifiantsLocaux.avec(contexte, lus[i])
        }
        // Qualité encodée, et compteurs de lecture repris de l'index.
        for (i in lus.indices) {
            // Play counters come from the previous entry so a re-read never resets them. A new
            // file starts at 0 with no last play.
            val avant = map0[lus[i].id]
            lus[i] = lus[i].copy(
                qualite = Qualite.encoder(Qualite.codes(lus[i].biblio())),
                lectures = avant?.lectures ?: 0,
                derniereLecture = avant?.derniereLecture,
            )
        }
        // Fichier du MediaStore renommé ou déplacé sans autre changement : nom,
        // dossier, clés et qualité sont mis à jour.
        for (ligne in mediastore) {
            val fiche = map0[ligne.morceau.id] ?: continue
            // Files being re-read already have their new name. Only unchanged MediaStore files
            // whose name or folder differs go through here.
            if (fiche.id in aRelire || fiche.source != "mediastore"
                || (fiche.nom == ligne.morceau.nom && fiche.dossier == ligne.dossier)
            ) continue
            val renomme = fiche.copy(nom = ligne.morceau.nom, dossier = ligne.dossier)
            lus += renomme.copy(
                cles = IndexFichiers.cles(morceau(renomme)).joinToString("\n"),
                qualite = Qualite.encoder(Qualite.codes(renomme.biblio())),
            )
        }
        // Un fichier disparu qui revient à l'identique (cf. [MemeFichier]) sous
        // un nouvel id : l'ancienne adresse est remplacée par la nouvelle.
        for (id in ecarts.disparus) {
            val fiche = map0[id] ?: continue
            val remplacant = lus.firstOrNull {
                // The replacement must be a different id that is new in this pass.
                it.id != id && it.id in ecarts.nouveaux &&
                    MemeFichier.meme(fiche.taille, fiche.dureeMs, fiche.sha256, it.taille, it.dureeMs, it.sha256)
            }
            if (remplacant != null) remplacerUri(fiche.uri, remplacant.uri)
        }
        // With no difference and nothing read, the store, the flows and the published list are
        // left untouched.
        if (!ecarts.vide || lus.isNotEmpty()) {
            for (id in ecarts.disparus) {
                // The old entry is kept in `disparusRecents` before it leaves `_fiches`.
                map0[id]?.let { disparusRecents[id] = it }
            }
            runCatching { local.majFichiers(lus, ecarts.disparus) }
            // Gone ids are removed first and the entries read are added after, so an entry read
            // again overrides any removal.
            _fiches.update { fiches -> fiches - ecarts.disparus.toSet() + lus.associateBy { it.id } }
            musique.publier(_fiches.value.values.map { morceau(it) })
        }
        // Le drapeau ne se pose qu'une fois la planification effectivement posée.
        val empreintes = contexte.getSharedPreferences("empreintes", Context.MODE_PRIVATE)
        // While false, the whole MediaStore index is sent for fingerprinting. The flag is set only
        // after that request succeeds, so a failure retries the full set next time.
        val premierPlein = empreintes.getBoolean("index-planifie", false)
        val connus = runCatching { (contexte.applicationContext as RadiosApp).typesFichiers.longs() }
            .getOrDefault(emptySet())
        // Première fois : tout l'index MediaStore ; ensuite, les seuls fichiers lus.
        val eclaires = (if (!premierPlein) _fiches.value.values else lus)
            .filter { it.source == "mediastore" && it.id !in connus }
            .takeIf { it.isNotEmpty() }
        if (eclaires != null) {
            runCatching { DepotEmpreintesAcoustid.de(contexte).planifier(eclaires.map { Uri.parse(it.uri) }) }
                .onSuccess {
                    if (!premierPlein) {
                        empreintes.edit().putBoolean("index-planifie", true).apply()
                    }
                }
        }
        runCatching {
            val corrections = (contexte.applicationContext as RadiosApp).corrections
            corrections.majIndex(lus, ecarts.disparus, _fiches.value.values)
        }
        // Ids du catalogue APRÈS ce balayage : les importations et associations
        // ne retiennent que les fichiers encore présents.
        val catalogueOsIds = _fiches.value.keys
        val indexImports = runCatching { (contexte.applicationContext as RadiosApp).rangement.index() }
            .getOrDefault(emptyMap())
            .filterValues { osId -> osId in catalogueOsIds }
        runCatching { suivreParCle() }
        val associees = associees().filterValues { osId -> osId in catalogueOsIds }
        val refusees = refusees()
        // The three inputs are combined with the usual 31 multiplier, and a fixed term is added
        // last. Any change to the imports, associations or refusals gives a new value and forces a
        // rebuild.
        var empreinteIndex = indexImports.hashCode()
        empreinteIndex = 31 * empreinteIndex + associees.hashCode()
        empreinteIndex = 31 * empreinteIndex + refusees.hashCode()
        empreinteIndex = 31 * empreinteIndex + 1004
        // The previous index is reused only when nothing was added, changed or removed, the inputs
        // fingerprint is unchanged and the index is not empty. Any other case rebuilds it from the
        // current catalogue.
        val nouvelIndex: Map<String, Long> = if (ecarts.vide && empreinteIndex == empreinteEntrees && _index.value.isNotEmpty()) {
            _index.value
        } else {
            IndexLocal.construire(
                // Chaque morceau porte les qualités de ses fichiers : le meilleur
                // fichier est choisi.
                MeilleurFichier.ordonner(
                    musique.morceaux.value,
                    _fiches.value.mapValues { it.value.biblio() },
                ),
                associees, indexImports,
            ).let { brute ->
                if (refusees.isEmpty()) brute
                else HashMap(brute).also { m ->
                    for (k in refusees) {
                        // A refused key is split at its first '|': for "a|b", the soft keys of "a"
                        // and "b" are removed as well.
                        m.remove(k)
                        // On ôte aussi toutes les clés souples du même morceau.
                        for (souple in IndexLocal.souples(k.substringBefore('|'), k.substringAfter('|'))) m.remove(souple)
                    }
                }
            }
        }
        // Stored only when it changed, to avoid a preferences write on every pass.
        if (empreinteIndex != empreinteEntrees) {
            empreintes.edit().putInt("empreinte-entrees", empreinteIndex).apply()
        }
        empreinteEntrees = empreinteIndex
        // The new index is published and saved only when it differs from the current one.
        if (nouvelIndex != _index.value) {
            _index.value = nouvelIndex
            runCatching {
                val fiches = _fiches.value
                local.remplacerLocaux(
                    nouvelIndex.map { (cle, osId) ->
                        MorceauLocal(cle, osId, fiches[osId]?.artiste ?: "", fiches[osId]?.titre ?: "")
                    }
                )
            }
        }
        _releve.value = Releve(
            maintenant,
            SystemClock.elapsedRealtime() - depart,
            _fiches.value.size,
            aRelire.size,
            ecarts.disparus.size,
        )
        // Des identifiants restent à lire : le rattrapage se poursuit.
        if (_fiches.value.values.any(IdentifiantsLocaux::aLire)) rattraperIdentifiants()
        // Les fichiers lus rejoignent la file d'analyse.
        if (aRelire.isNotEmpty()) {
            AnalyseFichiersWorker.planifier(contexte)
        }
        // Les clés audio manquantes sont calculées en arrière-plan.
        if (_fiches.value.values.any { it.cleAudio == null }) {
            // Audio keys are scheduled first; the library-wide fingerprint pass only runs once no
            // entry lacks one.
            ClesAudioWorker.planifier(contexte)
        } else {
            // Catalogue entièrement analysé : on ramasse les empreintes encore
            // manquantes.
            DepotEmpreintesAcoustid.planifierBibliotheque(contexte)
        }
        // Rattachement des morceaux fraîchement ajoutés, quand l'index était
        // déjà peuplé.
        if (map0.isNotEmpty() && ecarts.nouveaux.isNotEmpty()) {
            val nouveaux = ecarts.nouveaux.mapNotNull { _fiches.value[it] }
            rattacher(nouveaux, maintenant)
        }
    }
}
