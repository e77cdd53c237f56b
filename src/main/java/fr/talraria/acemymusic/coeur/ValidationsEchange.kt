package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Échange des validations manuelles entre le téléphone et le PC.
 *
 * Toute la logique est pure: la forme des clés, l'horodatage `le` et la fusion
 * sont vérifiés ici, hors Android. Le plus grand `le` l'emporte; une égalité est ignorée.
 */
object ValidationsEchange {

    /** Type des validations échangées. */
    const val TYPE_TAGS = "tags_verifies"

    /** Origines admises. */
    const val TELEPHONE = "telephone"
    /**
     * valide() accepts only these two origins, so a line read with any other origin is dropped.
     */
    const val PC = "pc"

    /**
     * Sent as "v" in every body built by corps().
     */
    const val VERSION = 1

    /** Forme admise des clés. */
    private val CLE = Regex("^[af]:[0-9a-f]{64}$")

    /**
     * Horodatage d'une note détenue localement.
     *
     * @param raison raison d'une désignation active; null pour une désactivation.
     */
    data class Note(
        val le: Long,
        val origine: String,
        val actif: Boolean,
        val raison: String? = null,
    )

    /** Validation manuelle telle qu'elle circule et se sauvegarde. */
    data class Validation(
        val cle: String,
        val type: String,
        val raison: String,
        val le: Long,
        val origine: String,
        val actif: Boolean = true,
    )

    /** Vrai si la validation respecte la forme attendue. */
    fun valide(v: Validation): Boolean =
        CLE.matches(v.cle) &&
            v.le > 0L &&
            v.type == TYPE_TAGS &&
            v.origine in setOf(TELEPHONE, PC)

    /** Résultat d'une fusion: les deux vues mises à jour + si la validation s'est appliquée. */
    data class Resultat(
        val verifies: Map<String, Long>,
        val notes: Map<String, Note>,
        val gagne: Boolean,
    )

    /**
     * Applique une validation si son `le` dépasse strictement le plus récent connu
     * parmi les vérifiés, les corrigés et les notes. Une note plus ancienne est ignorée,
     * et une égalité également.
     */
    fun appliquer(
        verifies: Map<String, Long>,
        notes: Map<String, Note>,
        v: Validation,
        corriges: Map<String, Long> = emptyMap(),
    ): Resultat {
        // Missing entries count as 0. Because valide() requires le > 0, a first validation for a
        // key always wins. For example, with a verified key at 100 and a note at 150, a validation
        // at 150 loses and one at 151 wins.
        val courant =
            maxOf(
                verifies[v.cle] ?: 0L,
                corriges[v.cle] ?: 0L,
                notes[v.cle]?.le ?: 0L,
            )
        // Une égalité n'est pas traitée comme une nouveauté; seule une validation au `le`
        // strictement supérieur est acceptée.
        if (v.le <= courant) return Resultat(verifies, notes, gagne = false)

        // An activation records the key as verified and keeps its reason in an active note, both
        // stamped with the same `le` that exporter() later matches.
        return if (v.actif) {
            Resultat(
                verifies = verifies + (v.cle to v.le),
                notes =
                    notes +
                        (
                            v.cle to
                                Note(
                                    le = v.le,
                                    origine = v.origine,
                                    actif = true,
                                    raison = v.raison,
                                )
                        ),
                gagne = true,
            )
        } else {
            // The key leaves the verified set, but the inactive note keeps its `le`, so an older
            // validation arriving later still loses.
            Resultat(
                verifies = verifies - v.cle, // l'oeuvre redevient à vérifier (sans perdre le `le`)
                notes =
                    notes +
                        (
                            v.cle to
                                Note(
                                    le = v.le,
                                    origine = v.origine,
                                    actif = false,
                                )
                        ),
                gagne = true,
            )
        }
    }

    /**
     * Prépare l'export: les vérifiés actifs, puis les désactivations plus récentes que
     * leur vérification. Les clés mal formées sont écartées.
     */
    fun exporter(
        verifies: Map<String, Long>,
        notes: Map<String, Note>,
    ): List<Validation> =
        verifies.filterKeys { CLE.matches(it) }.map { (cle, le) ->
            val note = notes[cle]?.takeIf { it.le == le && it.actif }
            // The reason and origin come from the note only when it is active and carries the same
            // `le`. Otherwise the entry is exported as "verifie" from the telephone.
            Validation(
                cle = cle,
                type = TYPE_TAGS,
                raison = note?.raison ?: "verifie",
                le = le,
                origine = note?.origine ?: TELEPHONE,
                actif = true,
            )
        } +
            notes.filter { (cle, note) -> !note.actif && CLE.matches(cle) && (verifies[cle] ?: 0L) < note.le }
                .map { (cle, note) ->
                    Validation(
                        cle = cle,
                        type = TYPE_TAGS,
                        raison = "verifie",
                        le = note.le,
                        origine = note.origine,
                        actif = false,
                    )
                }

    /** Corps JSON `{v, appareil, validations}`. */
    fun corps(validations: List<Validation>): String =
        buildJsonObject {
            put("v", VERSION)
            // The sending device is always the telephone, whatever origin each listed validation
            // carries.
            put("appareil", TELEPHONE)
            put(
                "validations",
                buildJsonArray {
                    // Borne de sécurité: au plus 50 000 entrées.
                    validations.take(50_000).forEach { v ->
                        add(
                            buildJsonObject {
                                put("cle", v.cle)
                                put("type", v.type)
                                put("raison", v.raison)
                                put("le", v.le)
                                put("origine", v.origine)
                                put("actif", v.actif)
                            },
                        )
                    }
                },
            )
        }.toString()

    /**
     * Lit une liste de validations. Les lignes incomplètes ou invalides sont écartées.
     * Une réponse invalide vaut liste vide.
     */
    fun lire(texte: String): List<Validation> {
        // A body without a root object or without a "validations" array gives an empty list rather
        // than an error.
        val racine = analyser(texte)?.objet() ?: return emptyList()
        val lignes = (racine["validations"] as? JsonArray) ?: return emptyList()
        return lignes.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Missing fields become empty text or 0, which valide() rejects through the key
            // pattern and the le > 0 rule. A missing "actif" is read as an activation.
            Validation(
                cle = o.texte("cle").orEmpty(),
                type = o.texte("type").orEmpty(),
                raison = o.texte("raison").orEmpty(),
                le = o.entier("le") ?: 0L,
                origine = o.texte("origine").orEmpty(),
                actif = (o["actif"] as? JsonPrimitive)?.booleanOrNull ?: true,
            ).takeIf(::valide)
        }
    }
}
