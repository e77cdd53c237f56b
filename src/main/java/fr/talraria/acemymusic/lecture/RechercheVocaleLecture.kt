/*
 * Turns a media item that carries a voice search into a playback queue drawn from the local
 * catalogue. estRecherche checks only whether the item has a search query. file builds a request
 * from that query and the artist, title and album extras, and lists every known track as a
 * RechercheVocale.Fichier. It hands both to RechercheVocale.resoudre and turns the response into a
 * new queue through svc.maRadioFile.
 */
package fr.talraria.acemymusic.lecture

import android.os.Bundle
import android.provider.MediaStore
import androidx.media3.common.MediaItem
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.LectureChezMoi
import fr.talraria.acemymusic.coeur.RechercheVocale
import java.io.IOException

/**
 * Résout les recherches vocales reçues par le service dans le catalogue
 * local, via [RechercheVocale].
 */
internal class RechercheVocaleLecture(private val svc: LectureService) {

    fun estRecherche(item: MediaItem): Boolean = item.requestMetadata.searchQuery != null

    @Throws(IOException::class)
    suspend fun file(item: MediaItem): List<MediaItem> {
        // A missing music permission and a search with no match both end in an IOException, never
        // in an empty list.
        if (!svc.radios.musique.autorise()) throw IOException("permission de lire la musique non accordée")
        // Without extras an empty bundle is used, so each field is read as an empty string.
        val extras = item.requestMetadata.extras ?: Bundle.EMPTY
        val demande = RechercheVocale.Demande(
            texte = item.requestMetadata.searchQuery.orEmpty(),
            artiste = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST).orEmpty(),
            titre = extras.getString(MediaStore.EXTRA_MEDIA_TITLE).orEmpty(),
            album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM).orEmpty(),
        )
        val fichiers =
            svc.radios.musique.morceaux.value.map {
                RechercheVocale.Fichier(it.id, it.artiste, it.titre, it.album)
            }
        return when (val reponse = RechercheVocale.resoudre(demande, fichiers)) {
            RechercheVocale.Reponse.MaRadio -> svc.maRadioFile("maradio", nouveau = true)
            is RechercheVocale.Reponse.Fichiers -> {
                // The ids are shuffled only when the response asks for it; otherwise the order
                // from resoudre is kept.
                val ids = if (reponse.melange) reponse.ids.shuffled() else reponse.ids
                svc.maRadioFile(LectureChezMoi.id(ids), nouveau = true)
            }
            RechercheVocale.Reponse.Aucune -> {
                // The message uses the first non-empty of query, title and artist: with an empty
                // query and the title "Rêve", it names « Rêve ».
                val texte = demande.texte.ifEmpty { demande.titre.ifEmpty { demande.artiste } }
                throw IOException("aucun titre trouvé pour « $texte »")
            }
        }
    }
}
