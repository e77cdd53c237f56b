package fr.talraria.acemymusic.ui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Ce qui suit une correction écrite : l'annonce que montre [HoteApresCorrection], et les
 * annulations demandées hors de sa barre (menu du fichier).
 */
object ApresCorrection {

    /** Une correction écrite sur [fichier] ; [barre] en est le bilan, [suivant] le fichier qui suit dans la [serie]. */
    data class Annonce(val fichier: Long, val barre: String, val suivant: Long?, val serie: List<Long> = emptyList())

    /** L'annonce à montrer, null quand il n'y en a pas. */
    val annonce = MutableStateFlow<Annonce?>(null)

    private val _annulations = MutableSharedFlow<Long>(extraBufferCapacity = 8)

    /** Les fichiers dont on demande d'annuler la dernière correction. */
    val annulations = _annulations.asSharedFlow()

    /** Une annonce plus récente remplace la précédente. */
    fun annoncer(a: Annonce) {
        annonce.value = a
    }

    /** Demande l'annulation de la dernière correction du fichier indexé [id]. */
    fun annuler(id: Long) {
        _annulations.tryEmit(id)
    }
}
