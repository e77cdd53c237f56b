package fr.talraria.acemymusic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.IdentiteFichier
import fr.talraria.acemymusic.coeur.IndexLocal
import fr.talraria.acemymusic.coeur.Normalisation

/**
 * Rubrique « Titre » : ce qui a été lu tel quel (le « Texte »), puis la provenance de
 * l'artiste et du titre quand un fichier est désigné, et enfin l'année.
 */
@Composable
fun RubriqueTitre(d: DemandeInfos) {
    val radios = getRadios(LocalContext.current)
    val entrees by radios.morceaux.entrees.collectAsStateWithLifecycle()
    val index by radios.locaux.index.collectAsStateWithLifecycle()
    val musiques by radios.musique.morceaux.collectAsStateWithLifecycle()

    // Artiste et titre non vides, joints par un tiret cadratin.
    val texte = listOf(d.artiste, d.titre)
        .filter { it.isNotBlank() }
        .joinToString(" — ")
    Info("Texte", texte)

    // Le fichier explicite d'abord, sinon la correspondance de l'index.
    val idFichier = d.fichier ?: IndexLocal.fichier(index, d.artiste, d.titre)
    // An id, explicit or from the index, that matches no loaded track leaves the file null.
    val fichier = idFichier?.let { id -> musiques.firstOrNull { it.id == id } }
    // The source line appears only for an explicitly designated file. If that id matches no loaded
    // track, it is shown with no value.
    if (d.fichier != null) {
        Info("Artiste et titre tirés de", fichier?.let { IdentiteFichier.de(it).source.libelle }, true)
    }

    val entree = entrees[Normalisation.cleTitre(d.artiste, d.titre)]
    val annee = entree?.infos?.annee
    // The MusicBrainz year takes precedence over the file tag. If neither is known, no value is
    // shown.
    Info("Année", annee?.let { "$it (MusicBrainz)" } ?: fichier?.annee?.let { "$it (tag du fichier)" })

}

/**
 * La provenance de l'historique en clair, selon [origine] puis [methode].
 */
fun libelleMethodeLong(methode: String?, origine: String): String = when {
    // Branch order matters: the station origin or the "officiel" method wins first, and any origin
    // is checked before the method, so "site" with method "icy" reads as site.
    origine == "station" || methode == "officiel" -> "historique publié par la station"
    origine == "site" -> "remonté au site par les appareils"
    origine == "synchro" -> "reçu d'un autre appareil du compte"
    methode == "reconnaissance" -> "reconnaissance du son"
    methode == "icy" -> "flux ICY (Icecast, Shoutcast)"
    methode == "id3" -> "flux HLS (tags ID3)"
    methode == "api" -> "page de la station (API de titres)"
    methode == "collecte" -> "relevé périodique des favoris"
    else -> "lu par ce téléphone"
}
