package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Logique pure de l'obtention de la musique par le PC : construction du corps d'une demande,
 * lecture de la réponse d'états, identité des titres, et décisions de visibilité.
 */
object ObtenirParPc {

    /** Un titre d'un lot. */
    data class Titre(val artiste: String, val titre: String) {
        /**
         * This uses the same key as Piste.cle, so a title and a relayed piste with equal artist
         * and title share a key.
         */
        val cle: String get() = Normalisation.cleAime(artiste, titre)
    }

    /** Un lot local. `demande == null` = en file, pas encore confié au PC. */
    data class Lot(
        val ref: String,
        val libelle: String,
        val titres: List<Titre>,
        val demande: String? = null,
        val le: Long = 0L
    )

    /** État d'avancement d'une piste, relayé du PC. */
    data class Piste(
        val rang: Int,
        val interprete: String,
        val titre: String,
        val etat: String,
        val motif: String?,
        val verdict: String?,
        val score: Double?,
        val rejets: Int,
        val ramene: Boolean,
        val fichier: Fichier?
    ) {
        val cle: String get() = Normalisation.cleAime(interprete, titre)
    }

    data class Fichier(val id: String, val nom: String, val taille: Long)

    data class Demande(val id: String, val ref: String?, val etat: String?, val pistes: List<Piste>)

    data class ReponseEtats(val ytdll: Boolean, val demandes: List<Demande>)

    /** État affiché d'une piste dans l'app. */
    enum class Etat(val libelle: String) {
        FILE("En attente du PC"),
        EN_ATTENTE("En attente"),
        EN_COURS("Téléchargement…"),
        RECONNU("Téléchargé et reconnu"),
        TELECHARGE("Téléchargé"),
        AUTRE_VERSION("Mis de côté, autre version téléchargée"),
        A_CONFIRMER("À confirmer sur le PC"),
        ECHEC("Échec"),
        RAMENE("Sur le téléphone");

        /** Seul un échec peut être relancé. */
        val relancable: Boolean get() = this == ECHEC
    }

    const val REGLAGE = "Obtenir automatiquement par le PC (acé ytdll)"

    const val TOUT_OBTENIR = "Tout obtenir par le PC"

    /** Nombre maximal de titres envoyés par lot. */
    const val TITRES_MAX = 1000

    /** Le réglage n'est proposé que si le PC est appairé et ytdll détecté. */
    fun reglageProposable(pcAppaire: Boolean, ytdllDetecte: Boolean): Boolean = pcAppaire && ytdllDetecte

    /** La fonction est visible si le PC est appairé, ytdll détecté et le réglage activé. */
    fun visible(pcAppaire: Boolean, ytdllDetecte: Boolean, reglage: Boolean): Boolean =
        pcAppaire && ytdllDetecte && reglage

    /** Les titres éligibles à l'envoi : titre non vide, un par clé, hors déjà confiés. */
    fun aEnvoyer(titres: List<Titre>, dejaConfies: Set<String>): List<Titre> =
        titres
            .filter { it.titre.isNotBlank() }
            .distinctBy { it.cle }
            .filterNot { it.cle in dejaConfies }

    /** Le corps JSON d'une demande : ref, libelle, titres[{interprete, titre}]. */
    fun corps(lot: Lot): String {
        val titres = buildJsonArray {
            // Titles beyond TITRES_MAX are dropped without notice, and each text is cut to 300
            // UTF-16 chars.
            for (t in lot.titres.take(TITRES_MAX)) {
                add(JsonObject(mapOf(
                    // L'interprète manquant devient "?".
                    "interprete" to JsonPrimitive(t.artiste.ifBlank { "?" }.take(300)),
                    "titre" to JsonPrimitive(t.titre.take(300))
                )))
            }
        }
        return buildJsonObject {
            put("ref", lot.ref)
            // A blank label is sent as "À obtenir", and every label is cut to 200 chars.
            put("libelle", lot.libelle.ifBlank { "À obtenir" }.take(200))
            put("titres", titres)
        }.toString()
    }

    /** État d'une piste selon le relais du PC. */
    fun etat(p: Piste): Etat = when {
        // A piste brought back to the phone shows RAMENE whatever its other fields say, so this
        // check must stay first.
        p.ramene -> Etat.RAMENE
        p.etat == "echec" -> Etat.ECHEC
        p.etat == "a_confirmer" -> Etat.A_CONFIRMER
        // Downloaded pistes are matched before the rejection check, so a download that followed
        // rejected versions still shows RECONNU or TELECHARGE, not AUTRE_VERSION.
        p.etat == "telechargee" && p.verdict == "reconnue" -> Etat.RECONNU
        p.etat == "telechargee" -> Etat.TELECHARGE
        // Des versions ont été rejetées et une nouvelle tentative attend ou tourne.
        p.rejets > 0 && p.etat in setOf("en_attente", "en_cours") -> Etat.AUTRE_VERSION
        p.etat == "en_cours" -> Etat.EN_COURS
        // An ignored piste maps to ECHEC, which makes it relaunchable like a failure.
        p.etat == "ignoree" -> Etat.ECHEC
        else -> Etat.EN_ATTENTE
    }

    /** La ligne de détail sous un titre (score, pertinence contestée, versions mises de côté). */
    fun detail(p: Piste): String? = listOfNotNull(
        p.score?.let { if (p.verdict == "reconnue" || p.verdict == "douteuse") "score ${(it * 100).toInt()} %" else null },
        if (p.verdict == "douteuse") "reconnaissance douteuse" else null,
        if (p.rejets > 0) "${p.rejets} version${if (p.rejets > 1) "s" else ""} mise${if (p.rejets > 1) "s" else ""} de côté" else null
    ).joinToString(" · ").ifEmpty { null }

    /** Le titre du lot au rang de la piste (rang commençant à 1). */
    fun titreDeLaPiste(lot: Lot, p: Piste): Titre? = lot.titres.getOrNull(p.rang - 1)

    /**
     * État affiché par clé. Un lot en file marque ses titres « En attente du PC » ; un lot envoyé
     * dont la demande est absente les marque « En attente » sans écraser un état déjà connu ;
     * sinon chaque titre prend l'état de la piste de même rang.
     */
    fun etats(lots: List<Lot>, demandes: List<Demande>): Map<String, Etat> {
        val parCle = HashMap<String, Etat>()
        for (lot in lots) {
            // When several demandes share the id, only the first is used.
            val d = lot.demande?.let { id -> demandes.firstOrNull { it.id == id } }
            when {
                lot.demande == null -> lot.titres.forEach { parCle[it.cle] = ObtenirParPc.Etat.FILE }
                // putIfAbsent keeps a state already set by an earlier lot for the same key, while
                // the other branches overwrite it, so a later lot decides the state of a shared
                // key.
                d == null -> lot.titres.forEach { parCle.putIfAbsent(it.cle, ObtenirParPc.Etat.EN_ATTENTE) }
                else -> lot.titres.forEachIndexed { i, titre ->
                    parCle[titre.cle] = d.pistes.firstOrNull { it.rang == i + 1 }
                        ?.let(ObtenirParPc::etat) ?: ObtenirParPc.Etat.EN_ATTENTE
                }
            }
        }
        return parCle
    }

    /** Les lots en file, pas encore confiés au PC. */
    fun lotsEnFile(lots: List<Lot>): List<Lot> = lots.filter { it.demande == null }

    /** Les clés déjà confiées au PC, à exclure d'un prochain envoi. */
    fun dejaConfies(lots: List<Lot>): Set<String> = lots.flatMap { it.titres }.map { it.cle }.toSet()

    /** `ytdll` détecté sur le PC, dans le JSON /moi. */
    fun ytdllDansMoi(texte: String): Boolean = analyser(texte)?.objet().booleen("ytdll")

    /** Les transports vers le PC. */
    enum class Transport(val libelle: String) {
        CABLE("câble USB"),
        RESEAU("réseau local");
    }

    data class Tentative(val transport: Transport, val hote: String, val port: Int)

    /** Les transports à essayer : le câble (127.0.0.1) d'abord, puis l'hôte du PC s'il diffère. */
    fun tentatives(hote: String, port: Int): List<Tentative> = buildList {
        add(Tentative(Transport.CABLE, "127.0.0.1", port))
        if (hote != "127.0.0.1") add(Tentative(Transport.RESEAU, hote, port))
    }

    /** La réponse d'états. Illisible : null. */
    fun lireEtats(texte: String): ReponseEtats? {
        val racine = analyser(texte)?.objet() ?: return null
        // ytdll counts as installed only when "ytdll" is an object whose "installe" primitive
        // reads "true". A missing or differently shaped field gives false.
        val ytdll = ((racine["ytdll"] as? JsonObject)?.get("installe") as? JsonPrimitive)?.content == "true"
        val demandes = (racine["demandes"] as? JsonArray).orEmpty().mapNotNull { d ->
            val o = d as? JsonObject ?: return@mapNotNull null
            // Demandes that are not objects or have no id are dropped. A missing "pistes" array
            // gives an empty list.
            val id = o.texte("id") ?: return@mapNotNull null
            Demande(
                id,
                o.texte("ref"),
                o.texte("etat"),
                (o["pistes"] as? JsonArray).orEmpty().mapNotNull { piste(it) }
            )
        }
        return ReponseEtats(ytdll, demandes)
    }

    private fun piste(e: JsonElement): Piste? {
        val o = e as? JsonObject ?: return null
        // A piste without a rang is dropped. rang.toInt() keeps only the low 32 bits of a larger
        // value.
        val rang = o.entier("rang") ?: return null
        val f = o["fichier"] as? JsonObject
        // A file without an id is ignored, while a missing name or size falls back to "" and 0.
        val fichier = f?.let { fo ->
            Fichier(
                fo.texte("id") ?: return@let null,
                fo.texte("nom").orEmpty(),
                fo.entier("taille") ?: 0L
            )
        }
        return Piste(
            rang = rang.toInt(),
            interprete = o.texte("interprete").orEmpty(),
            titre = o.texte("titre").orEmpty(),
            etat = o.texte("etat").orEmpty(),
            motif = o.texte("motif"),
            verdict = o.texte("verdict"),
            score = o.reel("score"),
            rejets = (o["rejets"] as? JsonArray)?.size ?: 0,
            ramene = o.booleen("ramene"),
            fichier = fichier
        )
    }
}
