package fr.talraria.acemymusic.coeur.chromaprint

/** Empreinte acoustique d'un fichier. */
class EmpreinteChromaprint(
    /** Les 32 bits de chaque trame, dans l'ordre. */
    val brute: IntArray,
    /** Forme compressée en Base64URL. */
    val compressee: String,
    /** Nombre d'échantillons mono analysés (à 11025 Hz). */
    val echantillons: Int,
) {
    val secondes: Double get() = echantillons / 11025.0

    /**
     * Only brute counts for equality and hash, so a fingerprint rebuilt by depuis equals the
     * computed one despite echantillons 0.
     */
    override fun equals(other: Any?): Boolean =
        other is EmpreinteChromaprint && other.brute.contentEquals(brute)

    override fun hashCode(): Int = brute.contentHashCode()

    override fun toString(): String =
        "EmpreinteChromaprint(${brute.size} entiers, ${"%.1f".format(secondes)} s)"

    companion object {
        /** Réhydrate une empreinte depuis sa forme compressée. */
        fun depuis(compressee: String): EmpreinteChromaprint? {
            val (_, brute) = CompressionChromaprint.decompresser(compressee) ?: return null
            // The compressed form holds no sample count, so secondes reads 0.
            return EmpreinteChromaprint(brute, compressee, 0)
        }
    }
}
