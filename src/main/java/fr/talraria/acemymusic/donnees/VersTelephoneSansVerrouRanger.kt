/*
 * Hands the file and name to ranger and returns its result unchanged.
 */
package fr.talraria.acemymusic.donnees

import java.io.File

private fun DepotTransfert.versTelephoneSansVerrouRanger(part: File, nom: String): String = ranger(part, nom)
