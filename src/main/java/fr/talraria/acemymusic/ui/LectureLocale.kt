package fr.talraria.acemymusic.ui

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

object LectureLocale {

    /** Demande de lecture en attente. */
    val demande = MutableStateFlow<String?>(null)
    /** Vrai si la dernière demande veut ouvrir la page de lecture. */
    @Volatile var ouvrirLecture = true
    /** Nom lisible associé à chaque identifiant demandé. */
    val noms = ConcurrentHashMap<String, String>()
    val origines = ConcurrentHashMap<String, Pair<String, Boolean>>()

    fun toutJouer() {
        ouvrirLecture = true
        demande.value = "maradio-aimes"
    }

    /** Reprend une lecture sans ouvrir la page de lecture. */
    fun reprendre(cle: String) {
        // The flag is set before the request is published, so a collector that reads both sees the
        // matching value.
        ouvrirLecture = false
        demande.value = cle
    }

    fun jouer(id: String, nom: String) {
        // The name is stored first so that it exists when the request is handled.
        noms[id] = nom
        ouvrirLecture = true
        demande.value = id
    }
}
