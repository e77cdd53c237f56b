package fr.talraria.acemymusic.coeur

/**
 * Politique pure de la lecture des tags pendant la lecture.
 */
object TagsEnLecture {
    const val DEFAUT_ACTIF = true
    const val ATTENTE_MS = 15_000L

    /**
     * A new size or modification time makes a new key, e.g. 7, 3000, 12 gives "7:3000:12".
     */
    fun cle(id: Long, taille: Long, modifie: Long): String = "$id:$taille:$modifie"

    /**
     * Searches only when every flag is false. Any one flag set (known, disabled, already searched,
     * and so on) skips the lookup, and a default Etat gives true.
     */
    fun aChercher(e: Etat): Boolean =
        !e.connus &&
            !e.identifie &&
            !e.verifie &&
            !e.long &&
            !e.libre &&
            !e.desactive &&
            !e.dejaCherche &&
            !e.regle

    /**
     * Aucune source disponible, ou une source disponible qui répond sans message, suffit à
     * considérer l'essai comme abouti.
     */
    fun echecAGarder(etats: List<EtatSourceTags>): Boolean =
        etats.filter { it.disponible }.let { visibles -> visibles.isEmpty() || visibles.any { it.message.isEmpty() } }

    data class Etat(
        val connus: Boolean = false,
        val identifie: Boolean = false,
        val verifie: Boolean = false,
        val long: Boolean = false,
        val libre: Boolean = false,
        val desactive: Boolean = false,
        val dejaCherche: Boolean = false,
        val regle: Boolean = false,
    )
}
