/*
 * Decides whether a track heard on a station counts as technical, first from a user-kept list of
 * per-station deviations, then from NettoyageCommun.technique. The deviation list is stored as
 * JSON text: lire parses it, ajouter and retirer edit it, ecrire writes it back, and cles turns it
 * into the "station|key" set that technique looks up, in the same shape cleEcart builds.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Repérage des titres techniques diffusés par une station, avec les écarts signalés. */
object TitresTechniques {
    const val MOTIF = "titre_technique"
    const val MAX_ECARTS = 500

    private val json = Json { ignoreUnknownKeys = true }
    private val ser: KSerializer<List<EcartTechnique>> = ListSerializer(EcartTechnique.serializer())

    fun releve(station: String?): Boolean =
        !station.isNullOrBlank() && !MaRadio.estMaRadio(station) && !LectureChezMoi.est(station)

    fun cleEcart(station: String, artiste: String, titre: String): String =
        station + "|" + Normalisation.cleTitre(artiste, titre)

    fun technique(
        station: String?,
        nom: String,
        artiste: String,
        titre: String,
        ecarts: Set<String> = emptySet(),
    ): Boolean {
        if (!releve(station)) return false
        // releve has already rejected a null station, so the !! cannot throw; an empty set skips
        // building the key.
        if (ecarts.isNotEmpty() && cleEcart(station!!, artiste, titre) in ecarts) return true
        return NettoyageCommun.technique(artiste, titre, nom)
    }

    fun ajouter(l: List<EcartTechnique>, e: EcartTechnique): List<EcartTechnique> =
        (l.filterNot { it.station == e.station && it.cle == e.cle } + e).takeLast(MAX_ECARTS)

    fun retirer(l: List<EcartTechnique>, station: String, cle: String): List<EcartTechnique> =
        l.filterNot { it.station == station && it.cle == cle }

    fun cles(l: List<EcartTechnique>): Set<String> = l.mapTo(HashSet()) { it.station + "|" + it.cle }

    fun lire(texte: String?): List<EcartTechnique> = texte
        ?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() }
        .orEmpty()
        .filter { releve(it.station) && it.cle.isNotEmpty() }

    fun ecrire(l: List<EcartTechnique>): String = json.encodeToString(ser, l)

    fun corpsSignalement(station: String, artiste: String, titre: String): String? {
        val t = Nettoyage.texte(titre)
        if (!releve(station) || t.isEmpty()) return null
        return buildJsonObject {
            put("station", station)
            put("motif", MOTIF)
            put("artiste", Nettoyage.texte(artiste))
            put("titre", t)
        }.toString()
    }
}
