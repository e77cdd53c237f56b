package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.SourceJaquette
import fr.talraria.acemymusic.coeur.SourceLecture
import fr.talraria.acemymusic.lecture.EtatLecture

/** Morceau en cours de lecture. */
data class InfosEnCours(
    val artiste: String,
    val titre: String,
    val jaquette: String?,
    /** Identifiant du fichier indexé en cours de lecture, s'il y en a un. */
    val fichier: Long? = null,
    val nonEcrits: Boolean = false,
)

/**
 * Morceau diffusé par la source [s] à cet instant, ou null si elle n'est pas celle en cours
 * ou si aucun titre n'est connu.
 */
@Composable
internal fun enCoursDe(s: SourceLecture, enCoursCetteSource: Boolean): InfosEnCours? {
    val etatRadio by EtatLecture.titre.collectAsStateWithLifecycle()
    // Relevé de jaquette le plus récent, quel que soit le morceau qu'il décrit.
    val etatRelevé by EtatLecture.jaquette.collectAsStateWithLifecycle()

    // Null unless the title state comes from this station and this source is the one playing.
    val titreDeCetteRadio =
        etatRadio?.takeIf { it.stationId == s.id && enCoursCetteSource } ?: return null
    // A state without a known track yields null, so no card is shown.
    val titre = titreDeCetteRadio.titre ?: return null
    val radios = LocalContext.current.getRadios()
    // Le relevé de jaquette n'est retenu qu'à côté du morceau qu'il décrit (même clé).
    val jaquetteRelevée =
        etatRelevé?.takeIf { it.stationId == s.id && it.cle == titre.cle }?.jaquette
    // Versions lues pour recomposer quand une surcharge change.
    radios.pochettes.version.collectAsStateWithLifecycle().value
    val surcharge = radios.pochettes.pour(titre.artiste, titre.titre)
    radios.pochettesFichiers.version.collectAsStateWithLifecycle().value
    // Jaquette, dans l'ordre : la surcharge manuelle, le visuel relevé sur le flux (sauf le
    // logo), puis la pochette des métadonnées si elle n'a pas été exclue.
    val pochette = surcharge
        ?: jaquetteRelevée?.takeIf { it.source != SourceJaquette.LOGO }?.url
        ?: titre.pochette?.takeIf { !radios.pochettes.exclue(titre.artiste, titre.titre, it) }
    // Collecting the whole map makes the watched flag recompose when known tags change.
    val surveillé by radios.tagsConnus.tous.collectAsStateWithLifecycle()
    return InfosEnCours(
        artiste = titre.artiste,
        titre = titre.titre,
        jaquette = pochette,
        fichier = etatRadio?.fichier,
        nonEcrits = etatRadio?.fichier?.let {
            // True only if the file id is in the collected map and de() also returns an entry;
            // with no recorded file, false.
            surveillé.containsKey(it) &&
                radios.tagsConnus.de(it) != null
        } ?: false,
    )
}
