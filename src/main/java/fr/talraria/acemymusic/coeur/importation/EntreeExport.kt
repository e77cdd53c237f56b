package fr.talraria.acemymusic.coeur.importation

/**
 * Une entrée lue d'un export : le contenu et son nom — c'est lui qui permet d'aiguiller vers
 * Takeout, Spotify ou le CSV générique, et d'écarter le reste.
 */
class EntreeExport(
    val nom: String,
    val octets: ByteArray,
    /** Entrée choisie directement ; seule une telle entrée peut passer par le lecteur générique. */
    val direct: Boolean = false,
)
