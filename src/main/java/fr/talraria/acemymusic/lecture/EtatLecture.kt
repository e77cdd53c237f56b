package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.Minuterie
import fr.talraria.acemymusic.coeur.RangementPropose
import fr.talraria.acemymusic.coeur.SuiviTagsEnLecture
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * État de lecture lu par l'interface. Une seule idée : tout ce qu'un écran veut savoir,
 * il va le lire ICI.
 */
object EtatLecture {
    /** Le titre en cours. */
    val titre = MutableStateFlow<TitreCourant?>(null)

    /** Le suivi des tags pour le titre en cours, couplé à un identifiant. */
    val suiviTags = MutableStateFlow<Pair<Long, SuiviTagsEnLecture>?>(null)

    /** La proposition de rangement pour le titre en cours, couplée à un identifiant. */
    val rangement = MutableStateFlow<Pair<Long, RangementPropose.Proposition>?>(null)

    /** La jaquette du titre en cours. */
    val jaquette = MutableStateFlow<JaquetteCourante?>(null)
    /**
     * Text of the last playback error shown to the user; null at start.
     */
    val erreur = MutableStateFlow<String?>(null)

    /** L'humeur du titre en cours — null si elle n'est pas connue. */
    val humeur = MutableStateFlow<InfoHumeur?>(null)

    /** Enchaînement calé, ou null. */
    val enchainementCale = MutableStateFlow<Int?>(null)

    /** Lecture en cours, ou non. */
    val joue = MutableStateFlow(false)

    val suivant = MutableStateFlow(false)
    val aleatoire = MutableStateFlow(false)

    /**
     * Starts with no timer.
     */
    val minuterie = MutableStateFlow<Minuterie.Etat>(Minuterie.Etat.Aucune)

    /** Les ids des fichiers qui viennent d'être supprimés. */
    val fichiersSupprimes = MutableSharedFlow<Set<Long>>(extraBufferCapacity = 4)

    /** Les pistes introuvables. */
    val introuvables = MutableStateFlow<Set<String>>(emptySet())

    /** Un court message à passer à l'interface ; `null` quand il n'y a rien à dire. */
    val avis = MutableStateFlow<String?>(null)
}
