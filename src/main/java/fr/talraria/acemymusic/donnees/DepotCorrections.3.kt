package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import fr.talraria.acemymusic.coeur.AcoustId
import fr.talraria.acemymusic.coeur.AppartenanceEmpreinte
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.DiscogsTags
import fr.talraria.acemymusic.coeur.EmpreinteTags
import fr.talraria.acemymusic.coeur.ErreurTags
import fr.talraria.acemymusic.coeur.FichiersAIdentifier
import fr.talraria.acemymusic.coeur.Identifiant
import fr.talraria.acemymusic.coeur.IdentifiantsMusicBrainz
import fr.talraria.acemymusic.coeur.Limiteur
import fr.talraria.acemymusic.coeur.NettoyageFichiers
import fr.talraria.acemymusic.coeur.PropositionTags
import fr.talraria.acemymusic.coeur.RequeteTags
import fr.talraria.acemymusic.coeur.ResultatAcoustid
import fr.talraria.acemymusic.coeur.ResultatTags
import fr.talraria.acemymusic.coeur.SourceTags
import fr.talraria.acemymusic.coeur.SourcesTags
import fr.talraria.acemymusic.reseau.Http
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DepotCorrections(private val contexte: Context) {
    companion object

    /**
     * The version is sent in Discogs headers and falls back to "1.0" when it is missing or the
     * lookup fails.
     */
    private val version = try {
        contexte.packageManager.getPackageInfo(contexte.packageName, 0).versionName ?: "1.0"
    } catch (_: Throwable) {
        "1.0"
    }
    /** Limite le rythme des requêtes TheAudioDB. */
    private val limiteTheAudioDb = Limiteur(intervalleMs = 1000)

    /** Limite le rythme des requêtes Discogs. */
    private val limiteDiscogs = Limiteur(intervalleMs = 1100)

    private val _discogs = MutableStateFlow<EtatDiscogs?>(null)

    /** Pause globale des requêtes Discogs quand le quota est atteint. */
    @Volatile
    private var pauseDiscogsJusqua = 0L

    /** Dernière recherche de chaque fichier, avec son horodatage. */
    val recherches: StateFlow<Map<Long, Pair<Long, ResultatTags>>> = _recherches

    /** Requêtes coûteuses (chromaprint + API AcoustID) déjà faites dans la session. */
    private val _acoustid =
        MutableStateFlow<Map<Long, ResultatAcoustid>>(emptyMap())

    /** Résultats AcoustID par identifiant de fichier. */
    val acoustid: StateFlow<Map<Long, ResultatAcoustid>> = _acoustid
    private suspend fun lireSource(s: SourceTags, url: String, jeton: String?): String? {
        when (s) {
            SourceTags.MUSICBRAINZ -> {
                val r = getApp().musicBrainz.get(url)
                if (r.ok) return r.corps
                // A 404 means nothing was found, not a failure. Code 0 means the server was not
                // reached.
                if (r.code == 404) return null
                throw ErreurTags(
                    "MusicBrainz : " + (if (r.code != 0) "HTTP ${r.code}" else "injoignable"),
                )
            }

            SourceTags.THEAUDIODB -> {
                attendre(limiteTheAudioDb)
                val r = Http.get(url)
                if (r.ok) return r.corps
                if (r.code == 404) return null
                throw ErreurTags(
                    "TheAudioDB : " + (if (r.code != 0) "HTTP ${r.code}" else "injoignable"),
                )
            }

            SourceTags.DISCOGS -> {
                // A pause set by an earlier quota header or 429 holds every Discogs call, since
                // the field is volatile and shared. It runs before the per-request spacing below.
                val enAttente = pauseDiscogsJusqua - System.currentTimeMillis()
                if (enAttente > 0) delay(enAttente)
                attendre(limiteDiscogs)
                val token = jeton ?: throw ErreurTags("Discogs : sans jeton")
                val r = Http.getTiers(
                    url,
                    DiscogsTags.entetes(token, version),
                    listOf("X-Discogs-Ratelimit-Remaining"),
                )
                // Only a positive delay moves the shared deadline. Otherwise any pause already set
                // is kept.
                DiscogsTags.pauseLimiteMs(
                    r.entetes["X-Discogs-Ratelimit-Remaining"],
                ).takeIf { it > 0L }?.let { ms ->
                    pauseDiscogsJusqua = System.currentTimeMillis() + ms
                }
                if (r.code == 429) {
                    // Retry-After is clamped to 1–120 s, with 60 s when absent: a value of 300
                    // gives a 120 s pause, and 0 gives 1 s.
                    val secondes = (r.retryAfter ?: 60L).coerceIn(1L, 120L)
                    pauseDiscogsJusqua = System.currentTimeMillis() + secondes * 1000
                }
                // Handling continues below, so a 401 still reaches the error mapping after the
                // state is cleared.
                if (r.code == 401) {
                    // Jeton refusé : l'état Discogs est effacé
                    _discogs.value = null
                }
                // Code 0 means no response at all. Codes that have a known message throw, and any
                // other failure reads as no result.
                if (r.ok) return r.corps
                if (r.code == 0) throw ErreurTags("Discogs : injoignable")
                val message = DiscogsTags.messageErreur(r.code)
                if (message != null) throw ErreurTags(message)
                return null
            }

            // Les propositions de nettoyage ne viennent pas du réseau : sans objet ici
            SourceTags.NETTOYAGE -> return null
        }
    }
    /**
     * Every failure, including a missing token, comes back as null.
     */
    suspend fun lireDiscogs(url: String, jeton: String?): String? = try {
        lireSource(SourceTags.DISCOGS, url, jeton)
    } catch (e: Throwable) {
        null
    }
    fun requete(f: FichierIndexe, actuels: ChampsTags): RequeteTags {
        val (artiste, titre) = NettoyageFichiers.identite(
            actuels.artiste?.takeIf { !FichiersAIdentifier.artisteGenerique(it) },
            actuels.titre,
            f.nom,
        )
        return RequeteTags(
            artiste = artiste.ifEmpty { null },
            titre = SourcesTags.nettoyerTitre(titre.ifEmpty { actuels.titre })
                .ifEmpty { null },
            album = actuels.album,
            dureeSec = (f.dureeMs / 1000.0).takeIf { it > 0.0 },
        )
    }
    fun nettoyage(f: FichierIndexe, actuels: ChampsTags): List<PropositionTags> {
        return SourcesTags.nettoyage(actuels, f.nom)
    }
    private suspend fun empreinteAcoustid(f: FichierIndexe): List<EmpreinteTags> {
        val resultat = try {
            DepotEmpreintesAcoustid.de(contexte).identifier(Uri.parse(f.uri))
        } catch (e: Throwable) {
            ResultatAcoustid.Erreur(e.message ?: "empreinte impossible")
        }
        // Every result is recorded, errors included, and it replaces any earlier entry for this
        // file id.
        _acoustid.update { it + (f.id to resultat) }
        val (artiste, titre) = AppartenanceEmpreinte.identiteIndex(f.artiste, f.titre, f.nom)
        return AcoustId.pourTags(
            resultat,
            artisteIndex = artiste,
            titreIndex = titre,
            dureeSec = (f.dureeMs / 1000.0).takeIf { it > 0.0 },
        )
    }
    fun identifiantsAEcrire(
        f: FichierIndexe,
        p: PropositionTags?,
        albumOuTitreChange: Boolean,
        empreinte: Boolean,
    ): Map<Identifiant, List<String>> {
        // This is a copy, so additions never reach the proposal's own map.
        val souhaites = HashMap(p?.identifiants?.valeurs ?: emptyMap())
        // Le recording proposé sert à retrouver l'identifiant AcoustID correspondant
        val recording = souhaites[Identifiant.MB_RECORDING]?.firstOrNull()
        // L'identifiant AcoustID n'est gardé que si la même lecture propose ce mbid
        (_acoustid.value[f.id] as? ResultatAcoustid.Trouve)?.propositions
            ?.firstOrNull {
                // The mbid match ignores case. Without a proposed recording, no AcoustID id is
                // added.
                recording != null && it.mbid.equals(recording, true) && it.acoustid.isNotEmpty()
            }
            ?.acoustid?.let { souhaites[Identifiant.ACOUSTID_ID] = listOf(it) }
        // Empreinte mémorisée pour ce fichier (retrouvée par sa signature), sinon celle de l'index
        val memoire = try {
            DepotEmpreintesAcoustid.de(contexte)
                .parSignature(f.uri, f.taille, f.modifie)?.empreinte
        } catch (e: Throwable) {
            null
        }
        // The remembered fingerprint wins; if the lookup failed, the index value is used.
        val chromaprint = memoire ?: f.chromaprint
        // The fingerprint is only written when there is a proposal to go with it.
        if (p != null && chromaprint != null) {
            souhaites[Identifiant.ACOUSTID_FINGERPRINT] = listOf(chromaprint)
        }
        return IdentifiantsMusicBrainz.aEcrire(
            f.ids(),
            IdentifiantsMusicBrainz.propres(souhaites),
            albumOuTitreChange,
            empreinte,
        )
    }
}
