package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Ensemble d'identifiants d'une piste : pour chaque [Identifiant], une ou plusieurs valeurs.
 */
@Serializable
data class Identifiants(
    val valeurs: Map<Identifiant, List<String>> = emptyMap(),
) {
    /** La valeur unique (ou la première) d'un identifiant, ou null. */
    operator fun get(i: Identifiant): String? = valeurs[i]?.firstOrNull()

    /** Toutes les valeurs d'un identifiant (vide si absent). */
    fun tous(i: Identifiant): List<String> = valeurs[i] ?: emptyList()

    /** Vrai si la piste est identifiée selon [IdentifiantsMusicBrainz]. */
    val identifie: Boolean
        get() = IdentifiantsMusicBrainz.identifie(this)

    /** Vrai si aucun identifiant. */
    val vide: Boolean
        get() = valeurs.values.all { it.isEmpty() }

    /** Sérialise en texte multi-ligne `nom=valeur`. */
    fun encoder(): String =
        Identifiant.entries.flatMap { i ->
            tous(i).map { it.trim() }.filter { it.isNotEmpty() && !it.contains('\n') && !it.contains('\r') }.map { v -> "${i.nom}=$v" }
        }.joinToString("\n")

    companion object {
        val VIDE = Identifiants()

        /** Désérialise, tolérant au texte vide / nul. */
        fun decoder(s: String?): Identifiants {
            // Null, empty or whitespace-only text gives the shared empty instance.
            if (s.isNullOrBlank()) return VIDE
            val acc = LinkedHashMap<Identifiant, MutableList<String>>()
            for (line in s.lines()) {
                // Splits at the first '=', so a value may itself contain '='.
                val sep = line.indexOf('=')
                // Skips lines with no '=' or an empty name.
                if (sep <= 0) continue
                // Unknown names are dropped.
                val id = Identifiant.depuisNom(line.substring(0, sep)) ?: continue
                val v = line.substring(sep + 1).trim()
                // Repeated names accumulate in line order, e.g. "mb_artist=a" then "mb_artist=b"
                // gives [a, b]. Empty values are ignored.
                if (v.isNotEmpty()) acc.getOrPut(id) { mutableListOf() }.add(v)
            }
            return if (acc.isEmpty()) VIDE else Identifiants(acc)
        }
    }
}
