package fr.talraria.acemymusic.coeur.menage

/**
 * Un détecteur inspecte les fiches de la collection et en tire ses constats.
 */
interface Detecteur {
    /**
     * Output order is each detector's own choice; the caller receives it unchanged.
     */
    fun detecter(fiches: List<FicheMenage>): List<Constat>
}
