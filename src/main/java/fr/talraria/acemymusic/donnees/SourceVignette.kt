package fr.talraria.acemymusic.donnees

/** Provenance d'un fond de vignette résolu pour une radio. */
enum class SourceVignette { CHOISIE, FICHIER, CACHE, AUCUNE }
