package fr.talraria.acemymusic.donnees

/** Lit les octets du fichier de l'image. */
suspend fun lireOctets(image: ImageAppareil): ByteArray = image.fichier.readBytes()
