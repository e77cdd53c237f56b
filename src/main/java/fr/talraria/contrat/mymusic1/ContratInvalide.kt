package fr.talraria.contrat.mymusic1

/**
 * Signalée quand un message reçu ne respecte pas le contrat `mymusic-1`.
 */
class ContratInvalide(message: String) : Exception(message)
