package fr.talraria.acemymusic.coeur.migration

import java.io.IOException

/** Une ressource copiée n'a pas la taille ou le SHA-256 annoncés par le manifeste. */
class ImportCorrompu(message: String) : IOException(message)
