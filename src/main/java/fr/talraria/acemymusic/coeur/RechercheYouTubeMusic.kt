package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Recherche YouTube Music (API InnerTube `search`) : le corps de la requête, la lecture des
 * résultats en [CandidatYouTube], leur note et le choix d'une piste sûre.
 */
object RechercheYouTubeMusic {

    /** Note à partir de laquelle un candidat peut être retenu sans confirmation. */
    const val SEUIL_SUR = 0.85

    /** Nombre de candidats proposés pour la levée de doute. */
    const val MEILLEURS = 5

    private const val CLIENT = "WEB_REMIX"
    private const val VERSION_CLIENT = "1.20240101.01.00"

    private val DUREE = Regex("^(\\d+):(\\d{2})(?::(\\d{2}))?$")

    /** Texte de recherche d'un morceau (voir [RequeteMorceau]). */
    fun requete(artiste: String, titre: String): String = RequeteMorceau.texte(artiste, titre)

    /** Corps JSON de la requête `search` pour [q]. */
    fun corps(q: String): String = buildJsonObject {
        putJsonObject("context") {
            putJsonObject("client") {
                put("clientName", CLIENT)
                put("clientVersion", VERSION_CLIENT)
                put("hl", "fr")
                put("gl", "FR")
            }
        }
        put("query", q)
    }.toString()

    /** Les candidats d'une réponse, dans l'ordre de la réponse, sans doublon ; vide si illisible. */
    fun lire(corps: String?): List<CandidatYouTube> {
        val racine = analyser(corps ?: "") ?: return emptyList()
        val elements = mutableListOf<JsonObject>()
        collecter(racine, elements)
        return elements.mapNotNull { candidat(it) }.distinctBy { it.videoId }
    }

    /** Rassemble les `musicResponsiveListItemRenderer` de l'arbre, dans l'ordre. */
    private fun collecter(e: JsonElement, acc: MutableList<JsonObject>) {
        when (e) {
            is JsonObject -> for ((cle, v) in e) {
                if (cle == "musicResponsiveListItemRenderer") v.objet()?.let { acc += it } else collecter(v, acc)
            }
            is JsonArray -> e.forEach { collecter(it, acc) }
            else -> Unit
        }
    }

    /** Première valeur trouvée sous la clé [cle], en profondeur. */
    private fun chercher(e: JsonElement?, cle: String): JsonElement? = when (e) {
        is JsonObject -> e[cle] ?: e.values.firstNotNullOfOrNull { chercher(it, cle) }
        is JsonArray -> e.firstNotNullOfOrNull { chercher(it, cle) }
        else -> null
    }

    private fun colonne(item: JsonObject, i: Int): List<JsonObject> =
        item["flexColumns"]?.liste()?.getOrNull(i)?.objet()
            ?.get("musicResponsiveListItemFlexColumnRenderer")?.objet()
            ?.get("text")?.objet()?.get("runs")?.liste()
            ?.mapNotNull { it.objet() }.orEmpty()

    private fun candidat(item: JsonObject): CandidatYouTube? {
        val videoId = (item["playlistItemData"]?.objet().texte("videoId")
            ?: chercher(item["overlay"], "watchEndpoint")?.objet().texte("videoId")
            ?: chercher(item, "watchEndpoint")?.objet().texte("videoId"))
            ?.takeIf { YouTubeMusic.ID_VIDEO.matches(it) } ?: return null
        val titre = colonne(item, 0).joinToString("") { it.texte("text").orEmpty() }.trim()
        if (titre.isEmpty()) return null
        val artistes = mutableListOf<String>()
        var album: String? = null
        var dureeS: Int? = null
        for (run in colonne(item, 1) + colonne(item, 2)) {
            val texte = run.texte("text")?.trim().orEmpty()
            when (chercher(run["navigationEndpoint"], "pageType")?.let { (it as? JsonPrimitive)?.content }) {
                "MUSIC_PAGE_TYPE_ARTIST", "MUSIC_PAGE_TYPE_USER_CHANNEL" -> if (texte.isNotEmpty()) artistes += texte
                "MUSIC_PAGE_TYPE_ALBUM" -> if (texte.isNotEmpty()) album = texte
                else -> DUREE.find(texte)?.let { m ->
                    val (a, b, c) = m.destructured
                    dureeS = if (c.isEmpty()) a.toInt() * 60 + b.toInt() else (a.toInt() * 60 + b.toInt()) * 60 + c.toInt()
                }
            }
        }
        val type = chercher(item, "musicVideoType")?.let { (it as? JsonPrimitive)?.content }
        val pochette = chercher(item["thumbnail"], "thumbnails")?.liste()
            ?.lastOrNull()?.objet().texte("url")?.let { urlHttpsSure(it) }
        return CandidatYouTube(
            videoId = videoId,
            titre = titre,
            artistes = artistes.distinct(),
            dureeS = dureeS,
            piste = type == "MUSIC_VIDEO_TYPE_ATV",
            pochette = pochette,
            officiel = type == "MUSIC_VIDEO_TYPE_OMV",
            album = album,
        )
    }

    private fun mots(s: String): List<String> = s.split(' ').filter { it.isNotEmpty() }

    /** Part des mots communs (0..1) entre deux textes déjà normalisés par [CleTitre.normaliser]. */
    fun ressemblance(a: String, b: String): Double = RessemblanceTitre.ressemblance(mots(a), mots(b))

    /** Vrai si l'un des artistes demandés se retrouve (égal ou inclus) parmi ceux du candidat. */
    fun artisteRessemble(artiste: String, c: CandidatYouTube): Boolean {
        val demandes = Correspondance.artistes(artiste)
        val trouves = c.artistes.flatMap { Correspondance.artistes(Nettoyage.sansTopic(it)) }
        return demandes.any { a -> trouves.any { b -> a == b || a.contains(b) || b.contains(a) } }
    }

    /**
     * Note (0..1) d'un candidat pour le morceau : ressemblance du titre (pour un titre
     * « artiste - titre », la partie titre compte aussi) aux deux tiers, de l'artiste au tiers.
     */
    fun score(artiste: String, titre: String, c: CandidatYouTube): Double {
        val voulu = CleTitre.normaliser(titre)
        val noteTitre = maxOf(
            ressemblance(voulu, CleTitre.normaliser(c.titre)),
            if (c.titre.contains(" - ")) ressemblance(voulu, CleTitre.normaliser(c.titre.substringAfter(" - "))) else 0.0,
        )
        val noteArtiste = if (artisteRessemble(artiste, c)) 1.0
        else ressemblance(CleTitre.normaliser(artiste), CleTitre.normaliser(c.artiste))
        return Math.round((noteTitre * 2 + noteArtiste) / 3 * 1000) / 1000.0
    }

    /**
     * Classe [candidats] ; le meilleur n'est retenu ([ChoixYouTube.sur]) que si c'est une piste
     * audio ou une vidéo officielle, que sa note atteint [SEUIL_SUR] et que son artiste ressemble.
     */
    fun choisir(artiste: String, titre: String, candidats: List<CandidatYouTube>): ChoixYouTube {
        val notes = candidats.map { it to score(artiste, titre, it) }
            .sortedWith(compareByDescending<Pair<CandidatYouTube, Double>> { it.second }.thenBy { if (it.first.piste) 0 else 1 })
        val sur = notes.firstOrNull()?.takeIf { (c, note) ->
            note >= SEUIL_SUR && (c.piste || c.officiel) && artisteRessemble(artiste, c)
        }?.first
        return ChoixYouTube(sur, notes.take(MEILLEURS))
    }

    /**
     * Piste audio à proposer à la place de la vidéo [actuelle] choisie à la main : le candidat
     * retenu, s'il en diffère et que la vidéo actuelle, présente dans les résultats, n'est pas
     * elle-même une piste audio ; null sinon.
     */
    fun pisteDeRemplacement(actuelle: String, candidats: List<CandidatYouTube>, choix: ChoixYouTube): CandidatYouTube? {
        val sur = choix.sur?.takeIf { it.piste && it.videoId != actuelle } ?: return null
        val courante = candidats.firstOrNull { it.videoId == actuelle } ?: return null
        return if (courante.piste) null else sur
    }
}
