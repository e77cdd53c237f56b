package fr.talraria.acemymusic.ui

/** Niveau de la pochette locale retenue. */
enum class PochetteLocale { DECIDEE, HD }
