package fr.talraria.acemymusic.coeur

/**
 * De quoi afficher au détail la note d'une station : son barème, ses axes,
 * ses critères et la méthode.
 */
data class DetailNote(
    val station: String,
    val bareme: String?,
    val note: NoteStation?,
    val mesureLe: String?,                              // date de la mesure
    val etatMesure: String?,
    val axes: List<AxeNote>,
    val criteres: List<CritereNote>,
    val methode: String?,
    val signaler: String?,
)
