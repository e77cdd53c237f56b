package fr.talraria.acemymusic.coeur

/**
 * Une empreinte : un *hash* et un décalage, tous deux sur 32 bits.
 */
data class Empreinte(val hash: Int, val decalage: Int)
