package fr.talraria.acemymusic.donnees

/** Origine par défaut : aucune. */
object Origine { operator fun invoke(premier: String, second: String): Nothing? = null }
