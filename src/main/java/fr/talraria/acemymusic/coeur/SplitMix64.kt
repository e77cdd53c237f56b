/*
 * Produces a repeatable pseudo-random sequence from a seed: each suivant64 call advances etat by a
 * fixed step and scrambles it, and random turns that output into a double.
 */
package fr.talraria.acemymusic.coeur

/** Générateur pseudo-aléatoire SplitMix64 à graine fixe. */
class SplitMix64(graine: Long) {
    var etat = graine
        private set
    fun suivant64(): Long {
        etat += -7046029254386353131L
        var z = etat
        z = (z xor (z ushr 30)) * -4658895280553007687L
        z = (z xor (z ushr 27)) * -7723592293110705685L
        return z xor (z ushr 31)
    }
    /**
     * Keeps the top 53 bits, which a Double holds exactly, then scales by 2^-53 to give values
     * from 0 up to just below 1.
     */
    fun random(): Double = (suivant64() ushr 11) * (1.0 / (1L shl 53))
}
