package fr.talraria.acemymusic.coeur

/**
 * Deux fiches décrivent-elles le MÊME fichier audio ? Pur.
 * Si le SHA-256 est connu des deux côtés, lui seul tranche. Sinon, durée et taille doivent
 * être connues des deux côtés et proches, à des tolérances près.
 *
 * ⚠ Des tolérances, pas un invariant : deux fichiers distincts peuvent s'y confondre.
 */
object MemeFichier {
    /** Écart de durée toléré. */
    const val ECART_DUREE_MS = 1500L

    /** Écart de taille toléré (256 Kio). */
    const val ECART_TAGS_OCTETS = 1024L * 256

    fun meme(
        tailleA: Long, dureeA: Long, shaA: String?,
        tailleB: Long, dureeB: Long, shaB: String?,
    ): Boolean {
        // A blank SHA counts as unknown. With both known, exact string equality decides, case
        // included.
        if (!shaA.isNullOrBlank() && !shaB.isNullOrBlank()) return shaA == shaB
        // sans SHA des deux côtés, il faut durée et taille connues pour trancher
        if (dureeA <= 0 || dureeB <= 0 || tailleA <= 0 || tailleB <= 0) return false
        // Example: 200000 ms versus 201400 ms and 5000000 versus 5200000 bytes counts as the same
        // file.
        return Math.abs(dureeA - dureeB) <= ECART_DUREE_MS &&
            Math.abs(tailleA - tailleB) <= ECART_TAGS_OCTETS
    }
}
