package fr.talraria.acemymusic.coeur

/**
 * Contexte d'un titre : radio ou « ma musique ».
 */
enum class ContexteTitre { RADIO, MA_MUSIQUE }
