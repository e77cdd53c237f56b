package fr.talraria.acemymusic.coeur

/**
 * « Ma radio » : portée de lecture synthétique identifiée par [ID].
 */
object MaRadio {

    /** Identifiant réservé de la portée. */
    const val ID = "maradio"

    /** Préfixe d’un morceau joué par cette portée : "maradio:<id>". */
    const val PREFIXE = "maradio:"

    /** Nom par défaut. */
    const val NOM = "Mon mix"

    /** La portée par défaut. */
    val STATION: SourceLecture = SourceLecture(id = ID, nom = NOM)

    /** Identifiant d’un morceau de la sélection. */
    fun idMorceau(m: Morceau, stationId: String = ID): String =
        "$stationId:${m.id}"

    /** Décompose un mediaId morceau de cette portée, ou null si ce n’en est pas un. */
    fun morceauDe(mediaId: String): Long? {
        if (!estMaRadio(mediaId)) return null
        // "maradio" and "maradio-x" pass the check but have no colon, so they are stations, not
        // tracks.
        if (!mediaId.contains(':')) return null
        // The text after the first colon: "maradio:42" and "maradio-x:42" both give 42. A
        // non-numeric tail gives null.
        return mediaId.substringAfter(':').toLongOrNull()
    }

    /** Vrai pour la portée elle-même, ses variantes "maradio-…" et chacun de leurs morceaux. */
    fun estMaRadio(mediaId: String?): Boolean {
        if (mediaId == null) return false
        // A name like "maradiox" fails all three tests, because variants need the dash.
        return mediaId == ID || mediaId.startsWith(PREFIXE) || mediaId.startsWith(ID + '-')
    }

    /**
     * La station portée par un id quelconque (racine ou morceau). Null hors portée.
     *
     * [noms] : nom choisi par identifiant de station, prioritaire sur les noms déduits.
     */
    fun station(
        id: String?,
        noms: Map<String, String> = emptyMap(),
    ): SourceLecture? {
        if (id == null || !estMaRadio(id)) return null
        // This cannot be null, since estMaRadio already rejected null.
        val station = normaliser(id)!!
        // The shared default object is reused unless a custom name overrides it.
        if (station == ID && noms[station] == null) return STATION
        // The first match wins: a custom name comes first, then each station family in turn, and
        // NOM is the fallback.
        val nom = noms[station]
            ?: MaRadioDe.station(station)?.let(MaRadioDe::nom)
            ?: MaRadioProche.station(station)?.let(MaRadioProche::nomPlaylist)
            ?: (if (MaRadioSelection.est(station)) "Mon mix de cette s\u00e9lection" else null)
            ?: (if (MesTitresAimes.estAimes(station)) MesTitresAimes.nom(station) else null)
            ?: (if (LectureChezMoi.est(station)) "Ma musique" else null)
            ?: ListesAuto.code(station)?.let(ListesAuto::nom)
            ?: NOM
        return SourceLecture(station, nom, "")
    }

    /** Ramène un id de la portée à sa station (partie avant ':'). */
    fun normaliser(id: String?): String? = if (estMaRadio(id)) id!!.substringBefore(':') else id

    /**
     * Filtre la sélection par les titres aimés. Les titres aimés sans morceau
     * correspondant sont remontés à part.
     */
    fun selection(morceaux: List<Morceau>, aimes: List<TitreAime>): SelectionMaRadio {
        // This list follows the order of aimes. One track may match several liked titles.
        val correspondances = aimes.map { aime ->
            morceaux.filter { Correspondance.correspond(aime.artiste, aime.titre, it.artiste, it.titre) }
        }
        val idsCouverts = correspondances.flatten().map { it.id }.toSet()
        // The filter relies on that shared order to pair each liked title with its matches.
        val introuvables = aimes.filterIndexed { i, _ -> correspondances[i].isEmpty() }
        // The two filters split morceaux with no overlap and keep its order.
        val audibles = morceaux.filter { it.id in idsCouverts }
        val ailleurs = morceaux.filter { it.id !in idsCouverts }
        return SelectionMaRadio(audibles, ailleurs, introuvables)
    }
}
