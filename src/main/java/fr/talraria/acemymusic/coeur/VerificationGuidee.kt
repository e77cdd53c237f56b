package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Logique **pure** du mode « vérifications guidées » : parcourir, une par une, les vérifications
 * à faire après une mise à jour, attribuer un résultat à chacune et reprendre plus tard là où l'on
 * s'était arrêté.
 *
 * Un [Resultat] s'applique à une [Verification] par son `id`.
 *
 * Les fonctions retournent un NOUVEL état : on ne mute rien, le cycle se teste sans stockage.
 */
object VerificationGuidee {

    /** Longueur max d'une note. */
    const val NOTE_MAX = 300

    /**
     * Ordre de présentation : d'abord les vérifications DEMANDÉES, puis le reste, chacune dans
     * l'ordre de la liste.
     */
    fun ordre(liste: List<Verification>, demandees: Collection<String>): List<String> {
        val cibles = demandees.toSet()
        val avant = ArrayList<Verification>()
        val apres = ArrayList<Verification>()
        for (v in liste) {
            if (v.id in cibles) avant.add(v) else apres.add(v)
        }
        // This is a stable split that keeps list order inside each group. For example, with liste
        // a, b, c and demandees c, the result is c, a, b.
        return (avant + apres).map { it.id }
    }

    /**
     * État à jour pour [version] : l'état restauré si c'est bien celui de cette version, sinon un
     * état vierge.
     */
    fun pourVersion(etat: EtatVerifications?, version: String): EtatVerifications =
        if (etat != null && etat.version == version) etat else EtatVerifications(version)

    /** Démarre une itération : ordre recalculé, position au premier point non encore jugé. */
    fun commencer(
        etat: EtatVerifications,
        liste: List<Verification>,
        demandees: Collection<String>,
    ): EtatVerifications {
        val ordre = ordre(liste, demandees)
        // With nothing to present, the state is returned as is and guided mode is not switched on.
        if (ordre.isEmpty()) return etat
        // Resumes at the first id with no recorded result. If every id already has one, the else
        // branch clears results and notes and starts again at 0.
        val premier = ordre.indexOfFirst { etat.resultats[it] == null }
        return if (premier >= 0) {
            etat.copy(ordre = ordre, position = premier, guide = true, replie = false)
        } else {
            // Tout a déjà été jugé : on repart d'une manche propre.
            etat.copy(resultats = emptyMap(), notes = emptyMap(), ordre = ordre, position = 0, guide = true, replie = false)
        }
    }

    /** Enregistre le jugement de la vérification courante, puis passe à la suivante. */
    fun repondre(etat: EtatVerifications, resultat: Resultat, note: String? = null): EtatVerifications {
        // When etat.courante gives no id, nothing is recorded and the position does not move.
        val id = etat.courante ?: return etat
        val texte = note?.trim()?.take(NOTE_MAX)
        return etat.copy(
            resultats = etat.resultats + (id to resultat),
            notes = when {
                // A note is kept only for PROBLEME with non-blank text. Any other answer drops an
                // earlier note for this id. Text is trimmed before the cut to NOTE_MAX characters.
                resultat == Resultat.PROBLEME && !texte.isNullOrEmpty() -> etat.notes + (id to texte)
                else -> etat.notes - id
            },
            position = etat.position + 1,
        )
    }

    /** Retour arrière d'une page (jamais au-delà de la première). */
    fun precedente(etat: EtatVerifications): EtatVerifications =
        if (etat.guide && etat.position > 0) {
            // Going back only applies in guided mode.
            etat.copy(position = etat.position - 1)
        } else {
            etat
        }

    /** Quitte le déroulement en gardant les résultats. */
    fun quitter(etat: EtatVerifications): EtatVerifications =
        etat.copy(guide = false, replie = false)

    /** Bascule le résultat OK d'une vérification ; passer à OK efface sa note. */
    fun basculer(etat: EtatVerifications, id: String): EtatVerifications =
        if (etat.resultats[id] == Resultat.OK) {
            // Clearing OK leaves the check not done.
            etat.copy(resultats = etat.resultats - id)
        } else {
            // Moving to OK, including from PROBLEME, removes any note for this id.
            etat.copy(resultats = etat.resultats + (id to Resultat.OK), notes = etat.notes - id)
        }

    /** Efface tout : résultats, notes, reprise. */
    fun toutEffacer(etat: EtatVerifications): EtatVerifications =
        EtatVerifications(etat.version)

    /** Décompte sur la liste : OK, problèmes, non faites. */
    fun bilan(liste: List<Verification>, resultats: Map<String, Resultat>): Bilan {
        val ok = liste.count { resultats[it.id] == Resultat.OK }
        val problemes = liste.count { resultats[it.id] == Resultat.PROBLEME }
        // Any id with no result, or with a result other than OK or PROBLEME, counts as not done.
        val nonFaites = liste.count { resultats[it.id] != Resultat.OK && resultats[it.id] != Resultat.PROBLEME }
        return Bilan(ok, problemes, nonFaites)
    }

    /**
     * The singular is used for 0 and 1, as in French.
     */
    private fun nombre(n: Int, singulier: String, pluriel: String): String =
        "$n ${if (n > 1) pluriel else singulier}"

    /**
     * Rapport texte : bilan, vérifications demandées par la version, problèmes (avec l'attendu et
     * la note saisie), non faites, OK, puis les plantages relevés.
     */
    fun rapport(
        version: String,
        appareil: String,
        liste: List<Verification>,
        resultats: Map<String, Resultat>,
        notes: Map<String, String> = emptyMap(),
        demandees: List<String> = emptyList(),
        plantages: List<String> = emptyList(),
    ): String {
        val stats = bilan(liste, resultats)
        val problemes = liste.filter { resultats[it.id] == Resultat.PROBLEME }
        val nonFaites = liste.filter { resultats[it.id].let { r -> r != Resultat.OK && r != Resultat.PROBLEME } }
        val ok = liste.filter { resultats[it.id] == Resultat.OK }
        val out = StringBuilder()
        out.append("acé webradio $version (Android) — vérifications après mise à jour\n")
        out.append("Appareil : $appareil\n")
        out.append("Résultat : ${stats.ok} OK, ${nombre(stats.problemes, "problème", "problèmes")}, ${nombre(stats.nonFaites, "non faite", "non faites")} (sur ${stats.total})\n")
        // Ids absent from liste are dropped and duplicates removed, keeping the order of
        // demandees.
        val ciblees = demandees.filter { id -> liste.any { it.id == id } }.distinct()
        if (ciblees.isNotEmpty()) {
            out.append("Demandées par cette version : ${ciblees.joinToString(", ")}\n")
        }
        if (problemes.isNotEmpty()) {
            out.append("Problèmes :\n")
            for (v in problemes) {
                out.ligne(v)
                if (v.attendu.isNotEmpty()) out.append("  Attendu : ${v.attendu}\n")
                // Newlines become spaces so each note stays on its own report line.
                notes[v.id]?.trim()?.takeIf { it.isNotEmpty() }?.let { out.append("  Note : ${it.replace('\n', ' ')}\n") }
            }
        }
        if (nonFaites.isNotEmpty()) {
            out.append("Non faites :\n")
            for (v in nonFaites) out.ligne(v)
        }
        if (ok.isNotEmpty()) {
            out.append("OK : ${ok.joinToString(", ") { it.id }}\n")
        }
        // Chaque plantage exploitable, résumé pour le rapport.
        for (p in plantages.mapNotNull { Plantages.pourRapport(it) }) {
            out.append("\nDernier plantage ou blocage relevé :\n$p\n")
        }
        // This removes the trailing newline of the last line.
        return out.toString().trimEnd()
    }

    private fun StringBuilder.ligne(v: Verification) {
        append("- [${v.theme}] ${v.faire} (${v.id})\n")
    }

    // ---- Sérialisation -----------------------------------------------------------------------

    /** Encode l'état en JSON, clé `version` pour ne jamais mélanger deux versions. */
    fun encoder(etat: EtatVerifications): String = buildJsonObject {
        put("format", 1)
        put("version", etat.version)
        put("resultats", buildJsonObject {
            // Results are stored by enum name, and decoder matches them back by that same name.
            for ((id, r) in etat.resultats) put(id, r.name)
        })
        put("notes", buildJsonObject {
            for ((id, n) in etat.notes) put(id, n)
        })
        put("ordre", buildJsonArray {
            for (id in etat.ordre) add(JsonPrimitive(id))
        })
        put("position", etat.position)
        put("guide", etat.guide)
        put("replie", etat.replie)
    }.toString()

    /**
     * Décode une sauvegarde pour [version] : l'état restauré si la clé `version` correspond,
     * sinon un état vierge. Exploite l'ensemble : clés à valeur inconnue ignorées, positions
     * hors bornes ramenées dans les limites.
     */
    fun decoder(texte: String?, version: String): EtatVerifications {
        val o = texte?.let { analyser(it) }?.objet()
            ?: return EtatVerifications(version)
        val savedVersion = o.texte("version")
        val format = o.entier("format")
        // A missing or different format, or a save from another version, gives a fresh state
        // rather than a partial restore.
        if (format != 1L || savedVersion != version) {
            return EtatVerifications(version)
        }
        val resultats = (o["resultats"] as? JsonObject ?: emptyMap<String, JsonElement>()).mapNotNull { (id, prim) ->
            val r = (prim as? JsonPrimitive)?.content?.let { v -> Resultat.entries.find { it.name == v } } ?: return@mapNotNull null
            id to r
        }.toMap()
        val notes = (o["notes"] as? JsonObject ?: emptyMap<String, JsonElement>()).mapNotNull { (id, prim) ->
            val n = (prim as? JsonPrimitive)?.content?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            id to n.take(NOTE_MAX)
        }.toMap()
        val ordre = (o["ordre"]?.liste() ?: emptyList()).mapNotNull { (it as? JsonPrimitive)?.content }
        // Position is clamped to 0..ordre.size. For example, 7 with 5 ids becomes 5 and -2 becomes
        // 0. The value ordre.size is allowed and means past the last check.
        val position = (o.entier("position") ?: 0L).toInt().coerceIn(0, ordre.size)
        return EtatVerifications(
            version = version,
            resultats = resultats,
            notes = notes,
            ordre = ordre,
            position = position,
            guide = o.booleen("guide") && ordre.isNotEmpty(),
            replie = o.booleen("replie"),
        )
    }
}
