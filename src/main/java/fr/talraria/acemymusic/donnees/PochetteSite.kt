package fr.talraria.acemymusic.donnees

/** Pochette venue d'un site : renvoie toujours `null`. */
class PochetteSite {
    /**
     * The return type is Nothing?, so callers can only ever get null.
     */
    suspend operator fun invoke(premier: String, second: String): Nothing? = null
}
