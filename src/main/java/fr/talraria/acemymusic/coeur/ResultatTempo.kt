package fr.talraria.acemymusic.coeur

/** Tempo estimé par [Tempo.analyser] : [bpm] et la [confiance] de l'estimation. */
data class ResultatTempo(val bpm: Double, val confiance: Double)
