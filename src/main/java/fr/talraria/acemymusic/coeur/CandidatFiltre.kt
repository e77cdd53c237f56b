/*
 * Pairs a library record with recognised and long flags, long defaulting false.
 */
package fr.talraria.acemymusic.coeur

data class CandidatFiltre(
    val fiche: FicheBiblio,
    val reconnu: Boolean,
    val long: Boolean = false,
)
