package fr.talraria.acemymusic.lecture

/** Volume plein. */
private const val PLEIN = 1.0f
