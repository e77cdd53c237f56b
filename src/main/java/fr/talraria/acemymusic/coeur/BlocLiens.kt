/*
 * Holds the links block of the technical sheet and converts it to and from JSON. versJson writes
 * the state, then either the reason alone or the author and producer objects, with JsonNull when
 * absent, then the date if set. depuisJson reverses this: it returns null when the state cannot be
 * decoded, and drops a person lacking a name or mbid, as well as any other title lacking either
 * field.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Bloc « liens » de la fiche : l'auteur et le producteur, chacun avec son identifiant
 * MusicBrainz, son rôle et ses autres titres.
 */
data class BlocLiens(
    override val etat: EtatBloc,
    override val raison: String? = null,
    val auteur: LiensPersonne? = null,
    val producteur: LiensPersonne? = null,
    override val le: Long? = null,
) : BlocFiche {

    override fun versJson(): JsonObject = buildJsonObject {
        put("etat", etat.code)
        // A reason replaces the content, so author and producer are not written even when set.
        if (raison != null) {
            put("raison", raison)
        } else {
            put("auteur", auteur?.let { liens(it) } ?: JsonNull)
            put("producteur", producteur?.let { liens(it) } ?: JsonNull)
        }
        if (le != null) put("le", le)
    }

    private fun liens(l: LiensPersonne): JsonObject = buildJsonObject {
        put("nom", l.nom)
        put("mbid", l.mbid)
        put("role", l.role)
        putJsonArray("autres") {
            for (t in l.autres) {
                add(
                    buildJsonObject {
                        put("titre", t.titre)
                        put("mbid", t.mbid)
                    },
                )
            }
        }
    }

    companion object {
        fun depuisJson(o: JsonObject?): BlocLiens? {
            fun lire(json: JsonObject?): LiensPersonne? {
                if (json == null) return null
                val nom = json.chaineN("nom") ?: return null
                val mbid = json.chaineN("mbid") ?: return null
                // A missing role becomes an empty string instead of dropping the person.
                val role = json.chaineN("role") ?: ""
                val autres = (json["autres"]?.liste() ?: emptyList())
                    .mapNotNull { it.objet() }
                    .mapNotNull { a ->
                        val t = a.chaineN("titre")
                        val m = a.chaineN("mbid")
                        if (t != null && m != null) TitreMusicBrainz(t, m) else null
                    }
                return LiensPersonne(nom, mbid, role, autres)
            }

            // The state is decoded first; if EtatBloc.de gives null, the whole block is discarded.
            val etat = EtatBloc.de(o.chaineN("etat")) ?: return null
            val raison = o.chaineN("raison")
            val auteur = lire(o!!["auteur"]?.objet())
            val producteur = lire(o["producteur"]?.objet())
            // If entier yields null, the rebuilt block omits le again when written back.
            val le = o.entier("le")
            return BlocLiens(etat, raison, auteur, producteur, le)
        }
    }
}
