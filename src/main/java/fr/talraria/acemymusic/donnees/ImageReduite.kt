package fr.talraria.acemymusic.donnees

/** Une image déjà réduite en mémoire : ses octets et son type. */
class ImageReduite(val octets: ByteArray, val type: String)
