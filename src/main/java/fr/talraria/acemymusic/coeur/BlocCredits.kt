/*
 * Holds a track's MusicBrainz credits block and converts it to and from a JSON object. versJson
 * writes the recording, release, work, credits, cover and release lists only when the state is OK
 * and a recording is present; otherwise it writes just the state, the reason and the timestamp.
 * depuisJson reads the state first, returns a reduced block for any other state, and rebuilds each
 * nested record from the same keys. Entries that lack their identifying fields are dropped on the
 * way back in.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Bloc `credits` : crédits du morceau (auteurs, compositeurs, paroliers, producteurs, mixage, ingénieurs)
 * issus de MusicBrainz.
 */
data class BlocCredits(
    override val etat: EtatBloc,
    override val raison: String? = null,
    /** Clé d'identification. */
    val identification: String? = null,
    val recording: RecordingFiche? = null,
    /** Parution retenue pour le morceau (peut être null même si le recording est connu). */
    val parution: ParutionFiche? = null,
    /** Œuvre liée au recording (peut être null). */
    val oeuvre: OeuvreFiche? = null,
    val credits: CreditsPersonnes = CreditsPersonnes(),
    /** Pochette du release group retenu. */
    val pochette: PochetteFiche? = null,
    /** Parutions (release groups) et leurs pochettes. */
    val parutions: List<ParutionPochette> = emptyList(),
    /** Cible Wikimedia de l'œuvre. */
    val wikimediaOeuvre: CibleWikimedia? = null,
    /**
     * Albums des artistes crédités. Non écrits par `versJson`, donc `null` après une restauration
     * par `depuisJson`.
     */
    val albums: Albums? = null,
    /** Horodatage de dernier enrichissement (indicatif). */
    override val le: Long? = null,
) : BlocFiche {

    override fun versJson(): JsonObject = buildJsonObject {
        // Both conditions are required for the full form, so an OK block with a null recording
        // goes through the short branch and is later read back by depuisJson as null.
        if (etat == EtatBloc.OK && recording != null) {
            putJsonObject("recording") {
                put("mbid", recording.mbid); put("titre", recording.titre)
                putJsonArray("artistes") { for (a in recording.artistes) add(personne(a)) }
                put("duree_s", recording.dureeS)
                putJsonArray("isrc") { for (s in recording.isrc) add(s) }
                put("annee", recording.annee); put("premiere_date", recording.premiereDate)
            }
            // Optional sub-objects are written as an explicit JsonNull rather than left out, so
            // the key is always present in the full form.
            put("parution", parution?.let { buildJsonObject {
                put("mbid", it.mbid); put("titre", it.titre); put("date", it.date)
                put("mbid_release_group", it.mbidReleaseGroup)
                put("type", it.type)
                put("label", it.label)
                put("label_mbid", it.labelMbid)
            } } ?: JsonNull)
            put("oeuvre", oeuvre?.let { buildJsonObject { put("mbid", it.mbid); put("titre", it.titre) } } ?: JsonNull)
            putJsonObject("credits") {
                // The credit keys and their order come from RUBRIQUES, while depuisJson reads six
                // fixed key names, so the two lists must stay aligned for credits to survive a
                // round trip.
                CreditsPersonnes.RUBRIQUES.forEach { rub ->
                    putJsonArray(rub) { for (p in credits.rubrique(rub)) add(personne(p)) }
                }
            }
            put("pochette", pochette?.let { buildJsonObject {
                put("mbid_release_group", it.mbidReleaseGroup); put("url", it.url)
            } } ?: JsonNull)
            putJsonArray("parutions") {
                parutions.forEach { add(buildJsonObject {
                    put("mbid_release_group", it.mbidReleaseGroup); put("titre", it.titre)
                    put("groupe", it.groupe); put("date", it.date); put("url", it.url)
                }) }
            }
            // Here the state is written after the data rather than first; depuisJson looks keys up
            // by name, so the order does not matter when reading.
            put("etat", etat.code); put("identification", identification)
            put("wikimedia_oeuvre", wikimediaOeuvre?.let(::cible) ?: JsonNull)
            // The timestamp is written only when it is set, so a missing key reads back as null.
            if (le != null) put("le", le)
        } else {
            put("etat", etat.code); raison?.let { put("raison", it) }; if (le != null) put("le", le)
        }
    }

    companion object {
        /** Restaure depuis le JSON ; `null` si état inconnu ou, à l'état OK, sans `recording`. */
        fun depuisJson(o: JsonObject): BlocCredits? {
            // An absent or unrecognised state code rejects the whole object instead of guessing a
            // state.
            val etat = EtatBloc.de(o.chaineN("etat")) ?: return null
            val le = o.entier("le")
            // Blocks that are not OK keep only the reason and timestamp; any data keys in the JSON
            // are ignored.
            if (etat != EtatBloc.OK) return BlocCredits(etat = etat, raison = o.chaineN("raison"), le = le)
            val rec = o["recording"]?.objet() ?: return null
            val cred = o["credits"]?.objet()
            return BlocCredits(
                etat = etat, identification = o.chaineN("identification"),
                recording = RecordingFiche(
                    mbid = rec.chaineN("mbid"), titre = rec.chaineN("titre") ?: "",
                    artistes = rec["artistes"]?.liste()?.mapNotNull { lirePersonne(it.objet()) } ?: emptyList(),
                    dureeS = rec.entier("duree_s")?.toInt(),
                    isrc = rec["isrc"]?.liste()?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content } ?: emptyList(),
                    annee = rec.entier("annee")?.toInt(),
                    premiereDate = rec.chaineN("premiere_date"),
                ),
                parution = o["parution"]?.objet()?.let {
                    // A release without an mbid is discarded entirely, although a missing title or
                    // date falls back to an empty string.
                    val mbid = it.chaineN("mbid") ?: return@let null
                    ParutionFiche(
                        mbid = mbid,
                        titre = it.chaineN("titre") ?: "",
                        date = it.chaineN("date") ?: "",
                        type = it.chaineN("type"),
                        label = it.chaineN("label"),
                        mbidReleaseGroup = it.chaineN("mbid_release_group"),
                        labelMbid = it.chaineN("label_mbid"),
                    )
                },
                oeuvre = o["oeuvre"]?.objet()?.let { it.chaineN("mbid")?.let { m -> OeuvreFiche(m, it.chaineN("titre") ?: "") } },
                credits = CreditsPersonnes(
                    auteurs = cred.depuisJsonPersonnes("auteurs"),
                    compositeurs = cred.depuisJsonPersonnes("compositeurs"),
                    paroliers = cred.depuisJsonPersonnes("paroliers"),
                    producteurs = cred.depuisJsonPersonnes("producteurs"),
                    mixage = cred.depuisJsonPersonnes("mixage"),
                    ingenieurs = cred.depuisJsonPersonnes("ingenieurs"),
                ),
                pochette = o["pochette"]?.objet()?.let {
                    // A cover needs both the release group id and the url; if either is missing,
                    // the cover becomes null.
                    val mbidRg = it.chaineN("mbid_release_group") ?: return@let null
                    val url = it.chaineN("url") ?: return@let null
                    PochetteFiche(mbidRg, url)
                },
                parutions = o["parutions"]?.liste()?.mapNotNull { it.objet() }?.mapNotNull {
                    val mbidRg = it.chaineN("mbid_release_group") ?: return@mapNotNull null
                    val url = it.chaineN("url") ?: return@mapNotNull null
                    ParutionPochette(mbidRg, it.chaineN("titre") ?: "", it.chaineN("groupe") ?: "Autre", it.chaineN("date"), url)
                } ?: emptyList(),
                wikimediaOeuvre = lireCible(o["wikimedia_oeuvre"]?.objet()),
                le = le,
            )
        }

        /**
         * The receiver is nullable so a missing credits object yields empty lists for every
         * category instead of failing.
         */
        private fun JsonObject?.depuisJsonPersonnes(cle: String): List<Personne> =
            this?.get(cle)?.liste()?.mapNotNull { lirePersonne(it.objet()) } ?: emptyList()
    }
}
