package fr.talraria.acemymusic.coeur

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

/**
 * La fiche d'un titre, calculée BLOC PAR BLOC.
 *
 *  1. l'identification (crédits) — ELLE porte les crédits ET, par [MurWikimedia.depuisRelations],
 *     la cible Wikimédia de l'ŒUVRE ;
 *  2. le résumé Wikipédia, cherché depuis ces crédits ;
 *  3. les liens des auteurs et des producteurs.
 *
 * Chaque bloc est calculé une fois puis gardé. Une panne ([Indisponible]) n'est pas lancée :
 * elle est rangée dans l'état du bloc.
 * Des crédits déjà connus ne sont repris que s'ils sont OK.
 */
internal class FicheTitre(
    val artiste: String,
    val titre: String,
    private val tiers: suspend (String) -> ReponseTiers,
    private val mbidCache: String? = null,
    creditsConnus: BlocCredits? = null,
) {
    /**
     * Credits in any state other than OK are dropped here, so the first call to credits()
     * recomputes them instead of reusing a failure.
     */
    private var credits: BlocCredits? =
        creditsConnus?.takeIf { it.etat == EtatBloc.OK } // des crédits qui ne sont pas OK se recalculent

    private var wikipedia: BlocWikipedia? = null
    private var liens: BlocLiens? = null

    /** Les 3 blocs d'un coup — Wikipédia et les liens passent quand même par les crédits d'abord. */
    suspend fun tout(): Fiche {
        val c = credits()
        return Fiche(artiste, titre, c, wikipedia(), liens())
    }

    /**
     * The result is stored even when it is INDISPONIBLE, so a failure is kept for this object's
     * lifetime and never retried by later calls.
     */
    suspend fun credits(): BlocCredits = credits ?: bloc({ BlocCredits(EtatBloc.INDISPONIBLE, it) }) {
        calculerCredits()
    }.also { credits = it }

    suspend fun wikipedia(): BlocWikipedia = wikipedia ?: run {
        val cred = credits()
        // When the credits are not OK, this block makes no network call and simply copies their
        // state.
        val bloc = if (cred.etat != EtatBloc.OK) {
            // pas de seconde panne : l'état des crédits, avec « identification » pour raison.
            BlocWikipedia(cred.etat, "identification")
        } else bloc({ BlocWikipedia(EtatBloc.INDISPONIBLE, it) }) { calculerWikipedia(cred) }
        bloc.also { wikipedia = it }
    }

    suspend fun liens(): BlocLiens = liens ?: run {
        val cred = credits()
        val bloc = if (cred.etat != EtatBloc.OK) BlocLiens(cred.etat, "identification")
        else bloc({ BlocLiens(EtatBloc.INDISPONIBLE, it) }) { calculerLiens(cred) }
        bloc.also { liens = it }
    }

    /**
     * Range une panne d'un bloc dans SON état (`construire`).
     *
     * Seule [Indisponible] est captée ici. Une annulation (`CancellationException`),
     * relancée par [appeler], remonte telle quelle.
     */
    private suspend fun <T> bloc(construire: (String) -> T, calcul: suspend () -> T): T =
        try {
            calcul()
        } catch (e: Indisponible) {
            // raison tronquée à 200 caractères.
            construire(e.message.orEmpty().take(200))
        }

    /** L'appel tiers qui ne LANCE PAS : une vraie annulation passe, une vraie panne devient absence. */
    private suspend fun appeler(f: suspend (String) -> ReponseTiers, url: String): ReponseTiers = try {
        f(url)
    } catch (e: CancellationException) {
        // Every other exception becomes RESEAU_ABSENT, which the callers turn into Indisponible.
        throw e // une annulation ne s'avale pas.
    } catch (e: Exception) {
        ReponseTiers.RESEAU_ABSENT
    }

    private suspend fun mb(url: String): JsonObject {
        val r = appeler(tiers, url)
        if (r.reseauAbsent) throw Indisponible("MusicBrainz injoignable")
        if (r.code != 200) throw Indisponible("MusicBrainz : HTTP ${r.code}")
        return analyser(r.corps)?.objet()
            ?: throw Indisponible("MusicBrainz : réponse illisible")
    }

    /**
     * Wikimédia → `null` seulement sur un 404 (« pas de page ») ; tout autre code
     * que 200 devient `Indisponible`.
     */
    private suspend fun wm(url: String): JsonObject? {
        val r = appeler(tiers, url)
        if (r.reseauAbsent) throw Indisponible("Wikimédia injoignable")
        // A 404 means no page and yields null, which leads to INTROUVABLE rather than
        // INDISPONIBLE.
        if (r.code == 404) return null
        if (r.code != 200) throw Indisponible("HTTP ${r.code}")
        return analyser(r.corps)?.objet()
            ?: throw Indisponible("Wikimédia : réponse illisible")
    }

    // --- Crédits ---------------------------------------------------------------------------

    private suspend fun calculerCredits(): BlocCredits {
        // 1. l'enregistrement : on connaît déjà son MBID (relecture), sinon une recherche.
        var jsonRecherche: JsonObject? = null
        var source = "cache"
        // If the cached MBID is not a valid uuid, a search is run. If choisirRecording finds
        // nothing, the result is INTROUVABLE with no further calls.
        val recId: String = MurMusicBrainz.uuid(mbidCache)
            ?: run {
                val recherche = mb(MurMusicBrainz.urlRecherche(artiste, titre))
                jsonRecherche = recherche
                source = "recherche"
                MurMusicBrainz.choisirRecording(recherche, artiste, titre)
            }
                ?: return BlocCredits(EtatBloc.INTROUVABLE)

        // 2. le recording, et ses parutions SEULEMENT à partir de 25 parutions.
        var recording = mb(MurMusicBrainz.urlRecording(recId))
        val releases = recording["releases"]?.liste()
            ?: emptyList()
        // With 25 or more listed releases, a separate request fetches the releases and merges them
        // into the recording.
        if (releases.size >= 25) {
            recording = MurMusicBrainz.avecParutions(recording, mb(MurMusicBrainz.urlParutions(recId)))
        }

        // 3. l'œuvre, relue SEULEMENT si elle arrive sans relations.
        val oeuvre = MurMusicBrainz.oeuvre(recording)
        val travail = oeuvre
            ?.let {
                // If the work already has relations, it is not reread. In that case travail stays
                // null and step 6 falls back to oeuvre.
                if (!(it["relations"]?.liste()
                        ?: emptyList()).isEmpty()) {
                    return@let null
                }
                mb(
                    MurMusicBrainz.urlWork(
                        it.chaine("id")!!
                    )
                )
            }

        // 4. les enregistrements voisins, pour les parutions équivalentes (une panne les laisse de côté).
        val voisines = jsonRecherche ?: try {
            mb(MurMusicBrainz.urlRecherche(artiste, titre))
        } catch (e: Indisponible) {
            null
        }
        val candidats = voisines?.get("recordings")?.liste()
            .orEmpty()
            .mapNotNull { it.objet() }
            .let { AnneeOriginale.parutionsEquivalentes(it, recording) }

        // 5. la parution retenue, relue (une panne la laisse de côté).
        val sortie = MurMusicBrainz.credits(recording, null, null, candidats)
            .parution
            ?.let {
                try {
                    mb(MurMusicBrainz.urlRelease(it.mbid))
                } catch (e: Indisponible) {
                    null
                }
            }

        // The first credits call, with no work or release, only picks the release. This second
        // call builds the final credits with both.
        val b = MurMusicBrainz.credits(recording, travail, sortie, candidats)
        // 6. Wikimédia : la cible de l'œuvre, lue dans les relations de l'œuvre (relue ou non).
        return b.copy(
            identification = source,
            wikimediaOeuvre = MurWikimedia.depuisRelations((travail ?: oeuvre)?.get("relations")?.liste()),
        )
    }

    // --- Wikipédia : l'œuvre d'abord, puis l'artiste --------------------------------------

    private suspend fun calculerWikipedia(c: BlocCredits): BlocWikipedia {
        data class Essai(val sujet: String, val cible: CibleWikimedia?, val propriete: String, val mbid: String)

        val premierMbid =
            c.recording?.artistes?.firstOrNull { it.mbid != null }?.mbid
        val essais = buildList {
            c.oeuvre?.let { add(Essai("morceau", c.wikimediaOeuvre, "P435", it.mbid)) }
            premierMbid?.let { add(Essai("artiste", null, "P434", it)) }
        }
        for (essai in essais) {
            var cible = essai.cible
            // The artist's target always comes from its url-rels. If this MusicBrainz call fails,
            // the whole Wikipedia block becomes INDISPONIBLE, even after the work attempt.
            if (essai.sujet == "artiste") {
                val relations =
                    mb(MurMusicBrainz.urlArtiste(essai.mbid, "url-rels"))["relations"]?.liste()
                cible = MurWikimedia.depuisRelations(relations)
            }
            // When there is no target, this falls back to a Wikidata search by property (P435 for
            // the work, P434 for the artist) with the MBID.
            if (cible == null) {
                val qid = MurWikimedia.qidRecherche(wm(MurWikimedia.urlRecherche(essai.propriete, essai.mbid)))
                cible = qid?.let { CibleWikimedia(it) }
            }
            val qid = cible?.qid
            if (qid != null) cible = MurWikimedia.article(wm(MurWikimedia.urlEntite(qid)), qid)
            val trouve = cible
            // A target with no language skips to the next attempt.
            val langue = trouve?.langue ?: continue
            val resume = MurWikimedia.resume(wm(MurWikimedia.urlResume(langue, trouve.titre.orEmpty())), langue, essai.sujet)
            // The work is tried before the artist, and the first summary found wins.
            if (resume != null) return resume
        }
        return BlocWikipedia(EtatBloc.INTROUVABLE)
    }

    // --- Les liens : auteurs d'un côté, producteurs de l'autre --------------------------

    private suspend fun calculerLiens(c: BlocCredits): BlocLiens {
        // AUTEURS : les « work-rels » du premier auteur (les œuvres)
        val auteurs = MurWikimedia.premierCredit(c.credits, listOf("auteurs", "compositeurs", "paroliers"))
        val auteur = auteurs?.let {
            val titres = MurWikimedia.titresAuteur(
                mb(MurMusicBrainz.urlArtiste(it.first.mbid!!, "work-rels")),
                c.oeuvre?.mbid,
            )
            MurWikimedia.separer(it, titres)
        }

        // PRODUCTEURS : les « recording-rels » du premier producteur (les enregistrements)
        val producteurs = MurWikimedia.premierCredit(c.credits, listOf("producteurs"))
        val producteur = producteurs?.let {
            val titres = MurWikimedia.titresProducteur(
                mb(MurMusicBrainz.urlArtiste(it.first.mbid!!, "recording-rels")),
                c.recording?.mbid,
            )
            MurWikimedia.separer(it, titres)
        }
        return BlocLiens(
            if (auteurs == null && producteurs == null) EtatBloc.INTROUVABLE else EtatBloc.OK,
            auteur = auteur,
            producteur = producteur,
        )
    }

}
