package fr.talraria.acemymusic.coeur

import kotlin.math.max
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Les « tags connus » d'un morceau : ce que l'on croit savoir de lui,
 *  indépendamment de ce qui est physiquement dans les fichiers.
 *  [ChampTag]-compatible — chaque valeur renseignée est injectable dans un
 *  [ChoixTags] pour pré-remplir l'apercu des tags.
 *
 *  Sérialisé en JSON via [encoder] / [decoder]. */
@Serializable
data class TagsConnus(
    val titre: String? = null,
    val artiste: String? = null,
    val album: String? = null,
    val artisteAlbum: String? = null,
    val annee: Int? = null,
    val anneeAlbum: Int? = null,
    val piste: String? = null,
    val disque: String? = null,
    /** Genres les plus spécifiques d'abord (cf. [PropositionTags.genres]). */
    val genres: List<String> = emptyList(),
    /** Libellé : nom de la source primaire. */
    val source: String = "",
    val score: Int? = null,
    /** Pochettes proposées, priorité à la meilleure. */
    val pochettes: List<String> = emptyList(),
    /** Identifiants, indexés par nom d'[Identifiant]. Vide pour un résultat
     *  connaissance-libre. */
    val identifiants: Map<String, List<String>> = emptyMap(),
    /** Horodatage de l'enregistrement. */
    val le: Long = 0L,
    val licence: String? = null,
    val parEmpreinte: Boolean = false,
) {
    /** Vrai si l'artiste ET le titre du fichier diffèrent nettement de ces tags.
     *  Jamais vrai pour une identification par empreinte, ni quand le fichier
     *  porte un artiste ou un titre vide ou générique. */
    fun contredit(artisteFichier: String?, titreFichier: String?): Boolean {
        // A fingerprint identification is treated as more reliable than the file's own tags, so it
        // is never contradicted.
        if (parEmpreinte) return false
        val artisteLu = artisteFichier?.trim() ?: ""
        val titreLu = titreFichier?.trim() ?: ""
        if (artisteLu.isEmpty() || titreLu.isEmpty()) return false
        // Generic file values say nothing about the track, so they can never contradict the known
        // tags.
        if (FichiersAIdentifier.artisteGenerique(artisteLu) || TITRE_GENERIQUE.matches(titreLu)) return false
        // A null similarity means no comparison can be made, so it counts as no contradiction.
        val simArtiste = ScoreTags.similarite(artiste, artisteLu) ?: return false
        val simTitre = ScoreTags.similarite(titre, titreLu) ?: return false
        // Both similarities must fall below the threshold, so one close match is enough to rule
        // out a contradiction. For example, an artist at 0.9 and a title at 0.1 give false.
        return simArtiste < SEUIL_CONTRADICTION && simTitre < SEUIL_CONTRADICTION
    }

    /** Les valeurs connues, mappées sur les [ChampTag] écrivables. Le genre
     *  enregistré est le plus spécifique (première entrée). */
    fun champs(): Map<ChampTag, Any> = buildMap {
        titre?.let { put(ChampTag.TITRE, it) }
        artiste?.let { put(ChampTag.ARTISTE, it) }
        album?.let { put(ChampTag.ALBUM, it) }
        artisteAlbum?.let { put(ChampTag.ARTISTE_ALBUM, it) }
        annee?.let { put(ChampTag.ANNEE, it) }
        anneeAlbum?.let { put(ChampTag.ANNEE_ALBUM, it) }
        piste?.let { put(ChampTag.PISTE, it) }
        disque?.let { put(ChampTag.DISQUE, it) }
        // Only the most specific genre is written; the other genres stay in the list and are not
        // injected.
        genres.firstOrNull()?.let { put(ChampTag.GENRE, it) }
        licence?.let { put(ChampTag.LICENCE, it) }
    }

    /** Les identifiants connus, nettoyés par [IdentifiantsMusicBrainz.propres]. */
    fun ids(): Identifiants =
        IdentifiantsMusicBrainz.propres(
            identifiants.mapNotNull { (nom, v) ->
                Identifiant.entries.find { it.nom == nom }?.let { it to v }
            }.toMap(),
        )

    /** Libellé d'interface : « source, score % ». */
    val libelle: String get() = source + (score?.let { ", $it %" } ?: "")

    /** Injecte ces tags connus dans le choix courant [c] (écrivables seulement),
     *  tracés source « tags connus ». La pochette du morceau, si connue, est aussi
     *  sélectionnée. */
    fun dansChoix(c: ChoixTags): ChoixTags {
        var tags = c
        for ((champ, brut) in champs()) {
            // Writability is checked against the incoming choice c, not against the accumulated
            // copy.
            if (champ !in c.ecrivables) continue
            // If normalisation fails or yields null, only that field is skipped; the other fields
            // are still injected.
            val valeur = runCatching { ValeursTags.normaliser(champ, brut) }.getOrNull() ?: continue
            tags = tags.copy(choix = tags.choix + (champ to ValeurChoisie(valeur, ORIGINE)))
        }
        pochettes.takeIf { it.isNotEmpty() }?.let {
            // The first cover is the primary one and the second is its fallback. With a single
            // cover, getOrNull(1) passes null.
            tags = tags.choisirPochette(it.first(), it.getOrNull(1))
        }
        return tags
    }

    /** Applique ces tags à une [FicheBiblio] dont les valeurs saisies sont le
     *  repli : les tags connus, non nuls, priment. */
    fun appliquer(f: FicheBiblio): FicheBiblio = f.copy(
        titre = titre ?: f.titre,
        artiste = artiste ?: f.artiste,
        album = album ?: f.album,
        annee = annee ?: f.annee,
        piste = piste ?: f.piste,
        disque = disque ?: f.disque,
        artisteAlbum = artisteAlbum ?: f.artisteAlbum,
        anneeAlbum = anneeAlbum ?: f.anneeAlbum,
    )

    /** Fusionne avec [autre] : les valeurs renseignées d'`autre` priment, les
     *  champs vides d'`autre` héritent de `this`. */
    fun completer(autre: TagsConnus): TagsConnus = TagsConnus(
        titre = autre.titre ?: titre,
        artiste = autre.artiste ?: artiste,
        album = autre.album ?: album,
        artisteAlbum = autre.artisteAlbum ?: artisteAlbum,
        annee = autre.annee ?: annee,
        anneeAlbum = autre.anneeAlbum ?: anneeAlbum,
        piste = autre.piste ?: piste,
        disque = autre.disque ?: disque,
        genres = (autre.genres + genres).distinct(),
        source = autre.source.ifBlank { source },
        score = autre.score ?: score,
        pochettes = (autre.pochettes + pochettes).distinct(),
        identifiants = identifiants + autre.identifiants,
        le = max(le, autre.le),
        licence = autre.licence ?: licence,
        parEmpreinte = autre.parEmpreinte || parEmpreinte,
    )

    companion object {
        // The origin label attached to every value injected by dansChoix.
        const val ORIGINE = "tags connus"
        // This is compared strictly: a similarity of exactly 0.4 does not count as a
        // contradiction.
        const val SEUIL_CONTRADICTION = 0.4

        // Anchored and case-insensitive. It matches names like "Track 03", "piste_12", "unknown"
        // or "audio-", since the separators and digits are optional.
        private val TITRE_GENERIQUE =
            Regex("^(?:track|piste|titre|audio|unknown|inconnu)[\\s_-]*\\d*$", RegexOption.IGNORE_CASE)

        // JSON containing keys unknown to this class still decodes. Fields equal to their defaults
        // are left out of the output and restored as defaults when decoded.
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

        fun encoder(t: TagsConnus): String = json.encodeToString(serializer(), t)
        // Null or malformed text yields null instead of throwing.
        fun decoder(texte: String?): TagsConnus? =
            if (texte == null) null
            else runCatching { json.decodeFromString(serializer(), texte) }.getOrNull()

        /** Construit les tags connus depuis la proposition **acceptée** (ses
         *  champs, la source, ses pochettes) ; [choix] décide si l'année est
         *  retenue. */
        fun depuis(p: PropositionTags, choix: ChoixTags, le: Long): TagsConnus =
            TagsConnus(
                titre = p.champs.titre,
                artiste = p.champs.artiste,
                album = p.champs.album,
                artisteAlbum = p.champs.artisteAlbum,
                // L'année n'est retenue que si elle n'est pas à valider.
                annee = p.champs.annee?.takeIf { !choix.anneeAValider(p) },
                anneeAlbum = p.champs.anneeAlbum,
                piste = p.champs.piste,
                disque = p.champs.disque,
                // Le genre le plus spécifique d'abord, puis les autres sans doublon.
                genres = (listOfNotNull(p.champs.genre) + p.genres).distinct(),
                source = p.nom,
                score = p.score,
                pochettes = listOfNotNull(p.pochetteUrl, p.pochetteSecours),
                identifiants = p.identifiants.valeurs.map { (id, vs) -> id.nom to vs }.toMap(),
                le = le,
                parEmpreinte = p.via == ViaTags.EMPREINTE,
            )

        /** Construit les tags connus depuis un résultat **connaissance-libre**,
         *  étiquetés « Libre de droits ». Seules les pochettes en https sont
         *  gardées. */
        fun depuisLibre(r: ResultatLibre, le: Long): TagsConnus = TagsConnus(
            titre = r.titre.ifBlank { null },
            artiste = r.artiste.ifBlank { null },
            annee = r.annee,
            source = "Libre de droits · ${r.source.nom}",
            score = (r.score * 100).toInt().takeIf { it > 0 },
            pochettes = SourcesLibres.images(r)
                .map { it.second }
                .filter { it.startsWith("https://") },
            le = le,
            licence = r.licence?.ifBlank { null },
        )

        /** Construit les tags connus depuis un alignement d'ALBUM **accepté** : les
         *  valeurs de la ligne, les pochettes de l'album et les identifiants de la
         *  ligne. */
        fun depuis(prop: AlignementAlbum.Proposition, l: AlignementAlbum.Ligne, le: Long): TagsConnus {
            // The casts throw ClassCastException if a line value has another type; an absent key
            // gives null. The track year stays null, and only the album year comes from the line.
            return TagsConnus(
                titre = l.valeurs[ChampTag.TITRE] as String?,
                artiste = l.valeurs[ChampTag.ARTISTE] as String?,
                album = l.valeurs[ChampTag.ALBUM] as String?,
                artisteAlbum = l.valeurs[ChampTag.ARTISTE_ALBUM] as String?,
                annee = null,
                anneeAlbum = l.valeurs[ChampTag.ANNEE_ALBUM] as Int?,
                piste = l.valeurs[ChampTag.PISTE] as String?,
                disque = l.valeurs[ChampTag.DISQUE] as String?,
                genres = emptyList(),
                source = "Album : ${prop.album.titre}",
                score = null,
                pochettes = prop.pochettes,
                identifiants = l.identifiants.valeurs.map { (id, vs) -> id.nom to vs }.toMap(),
                le = le,
            )
        }
    }
}
