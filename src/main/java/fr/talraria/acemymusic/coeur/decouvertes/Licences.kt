package fr.talraria.acemymusic.coeur.decouvertes

import java.util.Locale

/**
 * Licences des sources de découverte, réduites à un libellé court.
 *
 * Une URL Creative Commons devient son type et sa version ; CC0 et la marque
 * du domaine public deviennent « Domaine public ».
 */
internal object Licences {
    private val CC = Regex("""creativecommons\.org/(?:licenses|publicdomain)/([a-z-]+)/?([0-9.]+)?""", RegexOption.IGNORE_CASE)

    /** Libellé court, la licence telle quelle si ce n'est pas une URL Creative Commons, ou null si vide. */
    fun courte(licence: String?): String? {
        val brut = licence?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val c = CC.find(brut) ?: return brut
        val type = c.groupValues[1].lowercase(Locale.ROOT)
        if (type == "zero" || type == "mark") return "Domaine public"
        return "${type.uppercase(Locale.ROOT)}${c.groupValues[2].takeIf { it.isNotEmpty() }?.let { " $it" } ?: ""}"
    }
}
