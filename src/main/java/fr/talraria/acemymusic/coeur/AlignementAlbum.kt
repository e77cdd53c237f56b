/*
 * Turns a match between a folder's files and an album's tracks into proposed tags. proposer pairs
 * files with tracks through AlbumsComplets.rapprocher and builds one Ligne per track, holding its
 * tag values, identifiers and cover URLs. plan adds an optional year to a line's values and passes
 * them to PlanTags.plan.
 */
package fr.talraria.acemymusic.coeur

object AlignementAlbum {
    private const val CAA = "https://coverartarchive.org/"
    const val SOURCE = "aligner l'album"

    data class Ligne(
        val id: String,
        val piste: PisteAlbum,
        val valeurs: Map<ChampTag, Any>,
        val identifiants: Identifiants,
    )

    data class Proposition(
        val album: AlbumMusicBrainz,
        val lignes: List<Ligne>,
        val pochettes: List<String>,
    ) {
        val total: Int get() = lignes.size
        val libelle: String get() = album.titre + " — " + album.artiste + Annee.suffixe(annee(album.date))
    }

    /**
     * Reads the first four characters as a number and passes it to Annee.valide, so "1997-05-12"
     * is checked as 1997.
     */
    fun annee(date: String?): Int? = date?.take(4)?.toLongOrNull()?.let { Annee.valide(it) }

    fun proposer(a: AlbumMusicBrainz, fichiersDossier: List<FichierAlbum>): Proposition? {
        val r = AlbumsComplets.rapprocher(a, fichiersDossier)
        // An incomplete match, or one with fewer than two tracks, gives no proposal.
        if (!r.complet || r.total < 2) return null
        val lignes = r.pistes.map { rp ->
            val f = rp.fichier ?: return null
            Ligne(f, rp.piste, valeurs(a, rp.piste), AlbumsComplets.identifiants(a, rp.piste))
        }
        return Proposition(a, lignes, pochettes(a))
    }

    fun pochettes(a: AlbumMusicBrainz): List<String> = listOfNotNull(
        a.releaseId?.takeIf { it.isNotBlank() }?.let { "${CAA}release/$it/front-500" },
        a.releaseGroupId?.takeIf { it.isNotBlank() }?.let { "${CAA}release-group/$it/front-500" },
    )

    fun valeurs(a: AlbumMusicBrainz, p: PisteAlbum): Map<ChampTag, Any> {
        // The track number counts only the tracks on its own disc: position 3 on a 12-track disc
        // gives "3/12".
        val total = a.pistes.count { it.disque == p.disque }
        val nbDisques = a.pistes.map { it.disque }.distinct().size
        return buildMap {
            put(ChampTag.TITRE, p.titre)
            put(ChampTag.ARTISTE, p.artiste)
            put(ChampTag.ALBUM, a.titre)
            put(ChampTag.ARTISTE_ALBUM, a.artiste)
            annee(a.date)?.let { put(ChampTag.ANNEE_ALBUM, it) }
            put(ChampTag.PISTE, "${p.position}/$total")
            if (nbDisques > 1) put(ChampTag.DISQUE, "${p.disque}/$nbDisques")
        }
    }

    fun plan(
        actuels: ChampsTags,
        l: Ligne,
        anneeAlbum: Int?,
        surete: Surete,
        actuelsIds: Identifiants = Identifiants.VIDE,
    ): LotTagsDossier.Plan {
        val v = l.valeurs
        // The year is added only when the file has none yet.
        val annee = anneeAlbum?.takeIf { actuels.annee == null }
            ?.let { ChampTag.ANNEE to it }
        return PlanTags.plan(actuels, v + listOfNotNull(annee), l.identifiants, surete, actuelsIds)
    }
}
