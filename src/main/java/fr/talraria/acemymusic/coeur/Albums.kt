/*
 * Builds a snapshot of the albums a recording appears on, from MusicBrainz release data, and
 * converts it to and from JSON. depuisRecording groups the releases by release-group into one
 * LigneAlbum each, picks each line's type with type, then puts the lines into the groups in TYPES
 * order, sorted by first release date. versJson writes that snapshot out. depuisJson reads it back
 * and skips any group or line it cannot parse. The first-appearance album is stored only as a
 * release-group id and is looked up again among the lines when reading.
 */
package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Snapshot des albums d'une œuvre : les groupes suivent l'ordre [TYPES] et
 * les lignes de chaque groupe sont triées par première date de sortie.
 */
data class Albums(
    /** L'album de la première parution, ou null si aucun. */
    val premiere: LigneAlbum?,
    /** Les albums groupés par type, dans l'ordre de [TYPES] ; groupes vides omis. */
    val groupes: List<GroupeAlbums>,
) {
    /**
     * Lines come out in group order (TYPES order, then date within each group), not in the order
     * the releases were read.
     */
    val lignes: List<LigneAlbum> get() = groupes.flatMap { it.lignes }

    /** Forme JSON du snapshot, relue par [depuisJson]. */
    fun versJson(): JsonObject = buildJsonObject {
        // Only the release-group id is written, or JSON null. depuisJson finds the matching line
        // again by that id.
        put("premiere", premiere?.mbidReleaseGroup)
        putJsonArray("groupes") {
            for (groupe in groupes) addJsonObject {
                put("type", groupe.type)
                putJsonArray("lignes") {
                    for (ligne in groupe.lignes) addJsonObject {
                        put("mbid_release_group", ligne.mbidReleaseGroup)
                        put("titre", ligne.titre)
                        put("type", ligne.type)
                        put("editions", ligne.editions)
                        put("premiere_date", ligne.premiereDate)
                        put("derniere_date", ligne.derniereDate)
                        put("officielle", ligne.officielle)
                        put("premiere_parution", ligne.premiereParution)
                        put("url", ligne.url)
                        // Omis si absent.
                        ligne.parution?.let { put("parution", it) }
                        // Omis si faux.
                        if (ligne.plusieursArtistes) put("plusieurs_artistes", true)
                    }
                }
            }
        }
    }

    companion object {
        // Ordre des groupes.
        val TYPES: List<String> =
            listOf("Album", "Single", "EP", "Compilation", "Bande originale", "Live", "Remix", "DJ-mix", "Autre")

        /**
         * These are compared with the credit after CleTitre.normaliser, so an entry must match the
         * normalised form.
         */
        private val VARIOUS = setOf("various artists", "artistes divers")

        /** Type d'album d'une parution, parmi [TYPES]. */
        fun type(p: MurMusicBrainz.Parution): String {
            // Secondary types are lowercased, so "Live" and "live" both match.
            val secondaires = p.secondaires.map { it.lowercase() }.toSet()
            // A null or empty credit is never treated as various artists.
            val variousCredit = p.credit?.takeIf { it.isNotEmpty() }
                ?.let { CleTitre.normaliser(it) in VARIOUS } ?: false
            val estCompilation = "compilation" in secondaires || variousCredit
            // A compilation wins over every secondary type, and the first matching branch wins
            // among the others. For example, ["Compilation","Live"] gives "Compilation",
            // ["Live","Remix"] gives "Live", primary "Album" with no secondaries gives "Album",
            // and primary "Broadcast" gives "Autre".
            return when {
                !estCompilation && "soundtrack" in secondaires -> "Bande originale"
                !estCompilation && "live" in secondaires -> "Live"
                !estCompilation && "remix" in secondaires -> "Remix"
                !estCompilation && ("dj-mix" in secondaires || "mixtape/street" in secondaires) -> "DJ-mix"
                // The set test is false for a null type, so the !! here cannot throw.
                !estCompilation && p.type in setOf("Album", "Single", "EP") -> p.type!!
                !estCompilation -> "Autre"
                else -> "Compilation"
            }
        }

        /**
         * Parutions d'une fiche → un album par release-group → albums groupés
         * par type.
         */
        fun depuisRecording(recording: JsonObject): Albums {
            // Releases without a release-group are dropped, because the release-group is the
            // grouping key.
            val parutions = MurMusicBrainz.parutionsDetaillees(recording)
                .filter { it.rg != null }
            val premiereRg = MurMusicBrainz.premiereParution(recording)?.mbidReleaseGroup
            val lignes = parutions
                .groupBy { it.rg!! }
                .map { (rgId, groupe) ->
                    val dates = groupe.map { it.date }
                    // Dates des parutions et de leur release-group.
                    val rgDates = groupe.map { it.rgDate }
                    // The first date is the earliest of the release dates and release-group dates
                    // that start with four digits. The last date uses release dates only. With
                    // release "2001-05-03" and release-group "1999", premiereDate is "1999" and
                    // derniereDate is "2001-05-03". take(10) cuts a date down to YYYY-MM-DD.
                    val avecDate = (dates + rgDates).filter { Regex("^\\d{4}").containsMatchIn(it) }
                    // Title and type come from the group's first release, and editions counts
                    // every release in the group.
                    LigneAlbum(
                        mbidReleaseGroup = rgId,
                        titre = with(MurMusicBrainz) { groupe.first().titre.trim().prendre(200) },
                        type = type(groupe.first()),
                        editions = groupe.size,
                        premiereDate = avecDate.minByOrNull { MurMusicBrainz.dateDebut(it) }?.take(10),
                        derniereDate = dates.filter { Regex("^\\d{4}").containsMatchIn(it) }
                            .maxByOrNull { MurMusicBrainz.dateDebut(it) }?.take(10),
                        officielle = groupe.any { it.statut == "Official" },
                        premiereParution = rgId == premiereRg,
                        url = MurMusicBrainz.urlPochette(rgId),
                        parution = AlbumsComplets.choisirParution(
                            groupe.mapNotNull { p -> p.id?.let { ParutionGroupe(it, p.statut, p.date, null) } },
                        ),
                        plusieursArtistes = groupe.any { it.credit?.takeIf { c -> c.isNotEmpty() }?.let { c -> CleTitre.normaliser(c) in VARIOUS } ?: false },
                    )
                }
            // Groups with no lines are left out. type() only returns values from TYPES, so every
            // line lands in exactly one group. When dates tie, the index keeps the original order.
            val groupes = TYPES.mapNotNull { type ->
                // Tri par première date de sortie, puis ordre d'origine.
                lignes.withIndex()
                    .filter { (_, a) -> a.type == type }
                    .sortedWith(
                        compareBy<IndexedValue<LigneAlbum>>(
                            { (_, a) -> MurMusicBrainz.dateDebut(a.premiereDate) },
                            { (i, _) -> i },
                        ),
                    )
                    .map { (_, a) -> a }
                    .takeIf { it.isNotEmpty() }
                    ?.let { GroupeAlbums(type, it) }
            }
            // This is null when the first-appearance release-group has no release among the kept
            // ones.
            return Albums(lignes.firstOrNull { it.premiereParution }, groupes)
        }

        /**
         * Inverse de [versJson] — lecture tolérante : les groupes et lignes
         * illisibles sont ignorés plutôt que de rejeter tout l'objet.
         */
        fun depuisJson(o: JsonObject?): Albums? {
            // A null input gives null, while an object without "groupes" gives an Albums with no
            // groups.
            if (o == null) return null
            val groupes = o["groupes"]?.liste().orEmpty().mapNotNull { el ->
                val f = el.objet() ?: return@mapNotNull null
                // A group without a type is dropped. A line is dropped if it lacks
                // mbid_release_group or url. A line's type falls back to its group's type, and
                // editions defaults to 1.
                val type = f.chaine("type") ?: return@mapNotNull null
                val lignes = f["lignes"]?.liste().orEmpty().mapNotNull { lel ->
                    val l = lel.objet() ?: return@mapNotNull null
                    LigneAlbum(
                        mbidReleaseGroup = l.chaine("mbid_release_group") ?: return@mapNotNull null,
                        titre = l.chaine("titre").orEmpty(),
                        type = l.chaine("type") ?: type,
                        editions = l.entier("editions")?.toInt() ?: 1,
                        premiereDate = l.chaine("premiere_date"),
                        derniereDate = l.chaine("derniere_date"),
                        officielle = l.booleen("officielle"),
                        premiereParution = l.booleen("premiere_parution"),
                        url = l.chaine("url") ?: return@mapNotNull null,
                        parution = l.chaine("parution"),
                        plusieursArtistes = l.booleen("plusieurs_artistes"),
                    )
                }
                // Unlike depuisRecording, a group is kept here even when none of its lines could
                // be read.
                GroupeAlbums(type, lignes)
            }
            val premiere = o.chaine("premiere")
            // If "premiere" is missing or matches no line, premiere is null.
            return Albums(groupes.flatMap { it.lignes }.firstOrNull { it.mbidReleaseGroup == premiere }, groupes)
        }
    }
}
