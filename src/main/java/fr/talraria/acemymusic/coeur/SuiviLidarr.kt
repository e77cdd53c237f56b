package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Suivi des demandes Lidarr. Pur : aucun appel réseau ici ; les décisions
 * (quoi interroger, quoi purger, comment mettre l'état à jour) sont ici
 * pour être testées.
 */
object SuiviLidarr {

    /** Durée minimale entre deux vérifications auprès de Lidarr. */
    const val INTERVALLE_MS: Long = 15L * 60L * 1000L

    /** Rétention d'une demande terminée dans l'état stocké (90 jours). */
    const val GARDE_TERMINEE_S: Long = 90L * 24L * 3600L

    /** Vrai s'il reste une demande non terminée et que l'intervalle depuis
     * la dernière vérification est écoulé (ou jamais vérifié). */
    fun doitSuivre(demandes: Collection<DemandeLidarr>, dernierMs: Long, maintenantMs: Long): Boolean {
        val ilYAEnAttente = demandes.any { !it.terminee }
        if (!ilYAEnAttente) return false
        // Zero or negative dernierMs means never checked. A clock that moved back also forces a
        // check now, so the request is not held back for up to 900 000 ms.
        val delaiEcoule = dernierMs <= 0L ||
            maintenantMs - dernierMs >= INTERVALLE_MS ||
            maintenantMs < dernierMs // horloge qui recule
        return delaiEcoule
    }

    /** albumId de Lidarr (id local) des records de la file d'attente. */
    fun enTelechargement(reponse: String?): Set<Int> {
        val racine = analyser(reponse ?: "")?.objet()
        // Records without an integer albumId are dropped. The same album queued twice collapses
        // into one entry.
        return racine?.get("records")?.liste().orEmpty().mapNotNull { rec ->
            rec.objet().entier("albumId")?.toInt()
        }.toSet()
    }

    /**
     * Parse la liste d'albums Lidarr : id local, MBID du release et
     * statistiques. « Téléchargé » : au moins un fichier de piste et
     * percentOfTracks à 100 %.
     */
    fun etats(reponse: String?): List<EtatAlbumLidarr> {
        val albums = analyser(reponse ?: "") as? JsonArray ?: return emptyList()
        return albums.mapNotNull { el ->
            val prop = el.objet()
            val id = prop.entier("id")?.toInt() ?: return@mapNotNull null
            val mbid = prop.texte("foreignAlbumId") ?: return@mapNotNull null
            val stats = prop?.get("statistics")?.objet()
            val fichiers = stats.entier("trackFileCount") ?: 0L
            // Both conditions are required: percentOfTracks at 100 with no track file is still not
            // downloaded. Missing statistics count as 0.
            val telecharge = fichiers > 0 && (stats.reel("percentOfTracks") ?: 0.0) >= 100.0
            EtatAlbumLidarr(id, mbid, telecharge)
        }
    }

    /**
     * Recalcule l'état des demandes non terminées. L'album correspondant est
     * le premier dont l'ID Lidarr ou le MBID concorde. La date ne bouge pas :
     * la rétention court toujours depuis la demande.
     */
    fun appliquer(
        demandes: List<DemandeLidarr>,
        file: Set<Int>,
        albums: List<EtatAlbumLidarr>,
    ): List<DemandeLidarr> = demandes.map { d ->
        if (d.terminee) return@map d
        // This is the first album in list order matching either test. An ID match is not preferred
        // over an earlier MBID match.
        val album = albums.find { (d.idLidarr != null && it.id == d.idLidarr) || it.mbid == d.mbidAlbum }
        // With no matching album, the stored ID is kept, so the request can still be found in the
        // queue.
        val id = album?.id ?: d.idLidarr
        val nouvelEtat = when {
            // Order matters: downloaded outranks queued, which outranks requested.
            album?.telecharge == true -> EtatDemandeLidarr.TELECHARGE
            id != null && id in file -> EtatDemandeLidarr.TELECHARGEMENT
            else -> EtatDemandeLidarr.DEMANDE
        }
        d.copy(idLidarr = id, etat = nouvelEtat)
    }

    /** Retire les terminées de plus de [GARDE_TERMINEE_S] ; le reste intact. */
    fun purger(demandes: List<DemandeLidarr>, maintenantS: Long): List<DemandeLidarr> =
        demandes.filterNot { it.terminee && (maintenantS - it.le) >= GARDE_TERMINEE_S }

    /** Sérialisation JSON d'une demande. */
    fun versJson(d: DemandeLidarr): String = buildJsonObject {
        put("cle", d.cle)
        put("album", d.mbidAlbum)
        put("artiste", d.mbidArtiste)
        put("titreAlbum", d.titreAlbum)
        // The key is omitted when null. depuisJson reads an absent id back as null.
        d.idLidarr?.let { put("id", it) }
        put("le", d.le)
        put("etat", d.etat.code)
    }.toString()

    fun depuisJson(s: String?): DemandeLidarr? {
        val prop = analyser(s ?: "")?.objet() ?: return null
        val cle = prop.texte("cle") ?: return null
        val album = prop.texte("album") ?: return null
        return DemandeLidarr(
            cle = cle,
            mbidAlbum = album,
            mbidArtiste = prop.texte("artiste").orEmpty(),
            titreAlbum = prop.texte("titreAlbum").orEmpty(),
            idLidarr = prop.entier("id")?.toInt(),
            le = prop.entier("le") ?: 0L,
            etat = EtatDemandeLidarr.depuis(prop.texte("etat")),
        )
    }
}
