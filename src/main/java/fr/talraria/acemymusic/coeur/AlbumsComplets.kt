package fr.talraria.acemymusic.coeur

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

object AlbumsComplets {

    /** Écart de durée toléré pour rapprocher deux pistes par leurs titres complets. */
    const val ECART_DUREE_S = 3.0

    /** Similarité de titre à partir de laquelle une piste est rapprochée en PEUT-ÊTRE. */
    const val SEUIL_PEUT_ETRE = 0.85

    /** Artiste « V.A. » officiel de MusicBrainz : album multi-artistes à coup sûr. */
    const val VARIOUS_ARTISTS = "89ad4ac3-39f7-470e-963a-56509c546377"

    /**
     * Normalisation d'un titre : décomposition NFKD sans les marques combinantes
     * (accents), minuscules, coupure de la mention « feat./ft./featuring » et de
     * ce qui la suit, puis seuls les lettres et chiffres sont gardés (espaces et
     * ponctuation retirés).
     */
    fun titreComplet(texte: String?): String {
        val sansAccents = buildString {
            Normalizer.normalize(texte.orEmpty(), Normalizer.Form.NFKD).codePoints().forEach { c ->
                val t = Character.getType(c)
                // After NFKD, dropping marks turns "é" into "e".
                if (t != Character.NON_SPACING_MARK.toInt() && t != Character.ENCLOSING_MARK.toInt()) {
                    appendCodePoint(c)
                }
            }
        }
        return buildString {
            sansAccents.lowercase(Locale.ROOT)
                .replace(FEAT, "")
                .codePoints().forEach { c ->
                    val t = Character.getType(c)
                    if (Character.isLetterOrDigit(c) ||
                        t == Character.LETTER_NUMBER.toInt() || t == Character.OTHER_NUMBER.toInt()
                    ) {
                        appendCodePoint(c)
                    }
                }
        }
    }

    /**
     * The mention is cut only when surrounded by spaces. Example: "titre feat. x" becomes "titre",
     * but "feature" is kept.
     */
    private val FEAT = Regex("""(?i)[\s\p{Z}]+(?:feat\.?|ft\.?|featuring)[\s\p{Z}]+.*$""")

    /**
     * Identifiants MusicBrainz d'une piste d'un album comparé, nettoyés par
     * [IdentifiantsMusicBrainz]. Une source vide est omise.
     */
    fun identifiants(a: AlbumMusicBrainz, p: PisteAlbum): Identifiants =
        IdentifiantsMusicBrainz.propres(
            mapOf(
                Identifiant.MB_RECORDING to listOf(p.recordingId),
                Identifiant.MB_RELEASETRACK to listOf(p.releaseTrackId),
                Identifiant.MB_ALBUM to listOf(a.releaseId),
                Identifiant.MB_RELEASEGROUP to listOf(a.releaseGroupId),
                Identifiant.MB_ARTIST to p.artisteIds,
                Identifiant.MB_ALBUMARTIST to a.artisteIds,
            ).filterValues { it.isNotEmpty() },
        )

    /** L'album est-il une compilation ? */
    fun compilation(a: AlbumMusicBrainz): Boolean = a.types.any { it.equals("Compilation", true) }

    /**
     * L'album rassemble-t-il des pistes de plusieurs artistes ? Vrai pour le
     * « Various Artists » officiel, ou si les pistes portent au moins deux
     * ensembles d'artistes distincts.
     */
    fun multiArtistes(a: AlbumMusicBrainz): Boolean =
        a.artisteIds == listOf(VARIOUS_ARTISTS) ||
            a.pistes.map { it.artisteIds.toSet() }.toSet().size >= 2

    /**
     * Libellé de type de l'album pour l'affichage. Une compilation est signalée
     * « Compilation (plusieurs artistes) » seulement si ses pistes rassemblent
     * effectivement plusieurs artistes : l'album d'un seul artiste (best-of,
     * intégrale, anthologie…) se lit là comme ce qu'il est, une compilation de
     * cet artiste-là.
     */
    fun libelleType(a: AlbumMusicBrainz): String = when {
        // The multi-artist case must be tested before the plain compilation case, or it would
        // never be reached.
        compilation(a) && multiArtistes(a) -> "Compilation (plusieurs artistes)"
        compilation(a) -> "Compilation"
        else -> a.types.firstOrNull() ?: "Album"
    }

    private class Prepare(val f: FichierAlbum) {
        val titre: String = ScoreTags.normaliser(f.titre)
        val complet: String = titreComplet(f.titre)
        val rec: String? = IdentifiantsMusicBrainz.mbid(f.mbRecording)
        val piste: String? = IdentifiantsMusicBrainz.mbid(f.mbReleasetrack)
        val acoustid: Set<String> = f.acoustidRecordings.mapNotNull(IdentifiantsMusicBrainz::mbid).toSet()
    }

    /**
     * Rapproche les pistes d'une parution avec les fichiers embarqués, dans
     * l'ordre des pistes de l'album. Chaque fichier sert au plus une piste
     * PRÉSENTE.
     *
     * MBID d'enregistrement ou de piste, puis empreinte acoustique identifiée,
     * puis titre complet identique à durée comparable (avec le même artiste)
     * ⇒ PRÉSENTE. Sinon, s'il reste un fichier au titre égal ou assez proche
     * (artiste non contredit) ⇒ PEUT-ÊTRE ; à défaut ⇒ ABSENTE.
     */
    fun rapprocher(album: AlbumMusicBrainz, fichiers: List<FichierAlbum>): Completude {
        val preparés = fichiers.map(::Prepare)
        val utilises = HashSet<String>()

        fun libres(): List<Prepare> = preparés.filter { it.f.id !in utilises }

        // Tracks are matched in disc then position order, and each track takes the first free file
        // that fits. Earlier tracks therefore claim files first.
        val pistes = album.pistes.sortedWith(compareBy({ it.disque }, { it.position })).map { piste ->
            val recPiste = piste.recordingId.lowercase()
            val trackPiste = piste.releaseTrackId.lowercase()
            // Example: 215400 ms gives 215.4 s. A 217 s file is 1.6 s off, within ECART_DUREE_S. A
            // missing duration rules out the text match.
            val dureePisteS = piste.dureeMs?.div(1000.0)
            val titrePiste = ScoreTags.normaliser(piste.titre)
            val completPiste = titreComplet(piste.titre)

            // PRÉSENTE : le MBID d'enregistrement ou de piste embarqué fait foi
            // quelle que soit la durée.
            val preuve = libres()
                .firstOrNull { it.rec == recPiste || (it.piste != null && it.piste == trackPiste) }
                ?.let { it to PreuvePiste.MBID }
                ?: libres().firstOrNull { recPiste in it.acoustid }?.let { it to PreuvePiste.EMPREINTE }
                ?: libres()
                    .firstOrNull {
                        // A text match needs the artist confirmed, not just unknown. The file must
                        // not carry a different recording MBID, and empty titles are excluded so
                        // punctuation-only titles never match each other.
                        CoherenceTags.memeArtiste(it.f.artiste, piste.artiste) == true &&
                            it.complet.isNotEmpty() && it.complet == completPiste &&
                            dureePisteS != null && it.f.dureeS != null &&
                            abs(it.f.dureeS - dureePisteS) <= ECART_DUREE_S &&
                            (it.rec == null || it.rec == recPiste)
                    }?.let { it to PreuvePiste.TEXTE }
            if (preuve != null) {
                // Only a PRESENTE match uses up a file. A PEUT-ÊTRE candidate stays free, so it
                // can be proposed for several tracks.
                utilises.add(preuve.first.f.id)
                return@map PisteRapprochee(piste, EtatPiste.PRESENTE, preuve.first.f.id, preuve.second)
            }

            val prepareTitre = libres().firstOrNull {
                // An unknown artist (null) is allowed here, and only a contradiction excludes the
                // file. A missing similarity counts as 0.
                CoherenceTags.memeArtiste(it.f.artiste, piste.artiste) != false &&
                    titrePiste.isNotEmpty() &&
                    (it.titre == titrePiste || (ScoreTags.similarite(it.f.titre, piste.titre)
                        ?: 0.0) >= SEUIL_PEUT_ETRE)
            }

            if (prepareTitre != null) {
                PisteRapprochee(
                    piste, EtatPiste.PEUT_ETRE,
                    fichier = prepareTitre.f.id, par = null,
                )
            } else {
                PisteRapprochee(piste, EtatPiste.ABSENTE, fichier = null, par = null)
            }
        }
        return Completude(album, pistes)
    }

    /**
     * Choisit la parution sur laquelle calculer la complétude : celle qu'atteste
     * le MBID d'album d'un des fichiers, sinon, parmi les parutions officielles
     * (toutes à défaut), celles au nombre de pistes le plus fréquent (le plus
     * grand nombre en cas d'égalité) ; la plus ancienne datée l'emporte, les
     * parutions sans date ensuite, l'id en ultime départage.
     * [mbAlbumFichiers] : les valeurs brutes des tags MusicBrainz Album Id du groupe.
     */
    fun choisirParution(
        parutions: List<ParutionGroupe>,
        mbAlbumFichiers: Collection<String> = emptyList(),
    ): String? {
        if (parutions.isEmpty()) return null
        val mbidsFichiers =
            mbAlbumFichiers.mapNotNull(IdentifiantsMusicBrainz::mbid).toSet()
        // A release named by a file's album MBID wins outright, before any status, track-count or
        // date rule is applied.
        parutions.firstOrNull { it.id.lowercase() in mbidsFichiers }?.let { return it.id }
        val candidats = parutions.filter { it.statut == "Official" }
            .ifEmpty { parutions }
        val comptes = candidats.groupingBy { it.pistes }.eachCount()
        // Never empty here: the list of releases is not empty, and candidats falls back to all of
        // them when none is official.
        val compteMax = comptes.values.max()
        // Ties on frequency go to the larger track count, and an unknown count sorts last.
        // Example: counts {10: 2 releases, 12: 2 releases, null: 2 releases} give 12.
        val pistes = comptes.filterValues { it == compteMax }.keys
            .sortedByDescending { it ?: -1 }
            .first()
        return candidats.filter { it.pistes == pistes }
            .sortedWith(compareBy({ g -> g.date.isNullOrEmpty() }, { g -> g.date ?: "" }, { g -> g.id }))
            .first().id
    }
}
