package fr.talraria.contrat.mymusic1

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/** Écrit un nombre JSON nu, sans guillemets, à partir de son texte. */
@OptIn(ExperimentalSerializationApi::class)
internal object JsonUnquoted {
    /**
     * The text is written as is; nothing here checks that it is a valid number.
     */
    fun nombre(texte: String): JsonPrimitive = JsonUnquotedLiteral(texte)
}
