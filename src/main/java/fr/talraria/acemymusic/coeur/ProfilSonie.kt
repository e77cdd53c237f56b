/*
 * Plain data holder pairing a key with an optional known value and an estimate flag.
 */
package fr.talraria.acemymusic.coeur

data class ProfilSonie(
    val cle: String,
    val sonieConnue: Double?,
    val estimer: Boolean,
)
