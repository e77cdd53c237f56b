package fr.talraria.acemymusic.coeur

/**
 * Validation d’une clé collée à la saisie — fonction **pure**. Elle filtre les clés manifestement mal
 * collées ; elle ne prouve **pas** qu’une clé soit acceptée par le service.
 */
object CleLocale {

    /** Vrai pour 4..200 caractères, chacun ASCII imprimable (`0x21..0x7E`) ou au-delà de U+00A0,
     *  hors espaces et caractères de contrôle. */
    fun valide(cle: String?): Boolean {
        // A null key or one outside 4..200 characters fails before any character is checked.
        if (cle == null || cle.length !in 4..200) return false
        // Rejects the ASCII space, DEL and 0x7F–0xA0, including the no-break space.
        return cle.all { c ->
            c.code in 0x21..0x7E || (c.code > 0xA0 && !c.isWhitespace() && !c.isISOControl())
        }
    }

    /** Version masquée pour l’affichage : "••••8f2a". */
    fun masquer(cle: String): String = "••••" + cle.takeLast(4)
}
