package fr.talraria.acemymusic.reseau

import fr.talraria.acemymusic.coeur.TransfertLocal

/** Échec d'un transfert signalé par le logiciel distant, avec son code et son erreur. */
class ErreurTransfert(
    val code: Int,
    val erreur: String?,
    /** Délai avant un nouvel essai, s'il est donné. */
    val retryApres: Long? = null,
    /** Octets reçus, s'ils sont connus. */
    val recu: Long? = null,
) : Exception(TransfertLocal.message(code, erreur))
