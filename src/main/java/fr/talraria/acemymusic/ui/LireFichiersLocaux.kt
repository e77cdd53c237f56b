package fr.talraria.acemymusic.ui

import android.content.Context
import fr.talraria.acemymusic.coeur.LectureChezMoi

/**
 * Demande la lecture locale des fichiers [ids], dans cet ordre, par la pseudo-station
 * « Ma musique » : la demande passe par [LectureLocale], que l'hôte de l'application remet à la
 * télécommande. [lancer] ouvre la page de lecture ; [origine], si elle est connue, est mémorisée
 * pour la reprise locale avec [melange].
 */
fun lireFichiersLocaux(
    ids: List<Long>,
    lancer: Boolean = true,
    origine: String? = null,
    melange: Boolean = false,
) {
    val cle = LectureChezMoi.id(ids)
    // The origin is stored before the request is published, so the host finds it when it handles it.
    if (origine != null) LectureLocale.origines[cle] = origine to melange
    LectureLocale.ouvrirLecture = lancer
    LectureLocale.demande.value = cle
}

/** Lit le seul fichier local [id] ; [ouvrirLecture] ouvre la page de lecture. */
fun lireFichierLocal(c: Context, id: Long, ouvrirLecture: Boolean = true, origine: String? = null) =
    lireFichiersLocaux(listOf(id), ouvrirLecture, origine)
