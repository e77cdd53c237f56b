/*
 * Turns mood state and mood exclusions into JSON and back with one shared Json setup. Readers take
 * text that may be null and return a new default object, or an empty list, when the text is null
 * or fails to decode, so callers never see a parse error.
 */
package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.TitreEcarte
import fr.talraria.acemymusic.coeur.humeur.EtatHumeurs
import fr.talraria.acemymusic.coeur.humeur.ExclusionsHumeur
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Encodage JSON des données d'humeur. */
internal object FormatHumeurs {

    /**
     * Unknown keys in the text are ignored, and fields that still hold default values are written
     * out too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun ecrireEtat(e: EtatHumeurs) = json.encodeToString(EtatHumeurs.serializer(), e)
    fun ecrireExclusions(e: ExclusionsHumeur) = json.encodeToString(ExclusionsHumeur.serializer(), e)

    /**
     * A null text and a failed decode both give EtatHumeurs().
     */
    fun lireEtat(texte: String?): EtatHumeurs =
        texte?.let { runCatching { json.decodeFromString(EtatHumeurs.serializer(), it) }.getOrNull() }
            ?: EtatHumeurs()

    fun lireExclusions(texte: String?): ExclusionsHumeur =
        texte?.let { runCatching { json.decodeFromString(ExclusionsHumeur.serializer(), it) }.getOrNull() }
            ?: ExclusionsHumeur()

    /** Lit une ancienne liste de titres écartés ; vide si illisible. */
    fun lireAnciensEcartes(texte: String?): List<TitreEcarte> =
        texte?.let {
            runCatching {
                json.decodeFromString(ListSerializer(TitreEcarte.serializer()), it)
            }.getOrNull()
        } ?: emptyList()
}
