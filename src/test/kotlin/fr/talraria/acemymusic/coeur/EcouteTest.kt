/*
 * Tests voice search by title, album and artist, themes and decades, when the screen stays on, the
 * CSV and text export of liked titles, and the listen-elsewhere search links and their order.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneOffset

/** Recherche vocale (job 10), thèmes et décennies (12), écran allumé (13), export CSV (14), écouter ailleurs (17). */
class EcouteTest {
    private val fichiers = listOf(
        RechercheVocale.Fichier(1, "Air", "Sexy Boy", "Moon Safari"),
        RechercheVocale.Fichier(2, "Air", "Kelly Watch the Stars", "Moon Safari"),
        RechercheVocale.Fichier(3, "Daft Punk", "Sexy Boy", "Homework"),
    )

    @Test
    fun laVoixCherchelTitrePuisLAlbumPuisLArtiste() {
        // A title with an artist keeps only Daft Punk's file, although Air also has "Sexy Boy".
        assertEquals(
            RechercheVocale.Reponse.Fichiers(listOf(3), "Sexy Boy", false),
            RechercheVocale.resoudre(RechercheVocale.Demande(titre = "Sexy Boy", artiste = "Daft Punk"), fichiers),
        )
        assertEquals(
            RechercheVocale.Reponse.Fichiers(listOf(1, 2), "Moon Safari", false),
            RechercheVocale.resoudre(RechercheVocale.Demande(album = "Moon Safari"), fichiers),
        )
        // An artist alone matches both Air files; the flag is true only in this case.
        assertEquals(
            RechercheVocale.Reponse.Fichiers(listOf(1, 2), "Air", true),
            RechercheVocale.resoudre(RechercheVocale.Demande(artiste = "Air"), fichiers),
        )
        assertEquals(
            RechercheVocale.Reponse.Aucune,
            RechercheVocale.resoudre(RechercheVocale.Demande(artiste = "Björk"), fichiers),
        )
    }

    private fun fiche(id: Long, annee: Int?) = FicheBiblio(id, "n$id", "a", "t$id", annee = annee)

    @Test
    fun unThemeRetientSesGenresMaisPasLesLongsNiLeClassique() {
        val rock = ListesThematiques.Infos(genres = listOf("Hard Rock"))
        // "Hard Rock" counts for both ROCK and METAL; a long file or "Symphonic rock" is kept out
        // of ROCK.
        assertTrue(EcouteParTheme.dans(EcouteParTheme.Theme.ROCK, fiche(1, null), rock))
        assertTrue(EcouteParTheme.dans(EcouteParTheme.Theme.METAL, fiche(1, null), rock))
        assertFalse(EcouteParTheme.dans(EcouteParTheme.Theme.ROCK, fiche(1, null), rock.copy(long = true)))
        assertFalse(EcouteParTheme.dans(EcouteParTheme.Theme.ROCK, fiche(1, null), ListesThematiques.Infos(listOf("Symphonic rock"))))
        // CLASSIQUE accepts long files; CHANSON matches on country "fr" without any genre.
        assertTrue(EcouteParTheme.dans(EcouteParTheme.Theme.CLASSIQUE, fiche(1, null), ListesThematiques.Infos(listOf("Baroque"), long = true)))
        assertTrue(EcouteParTheme.dans(EcouteParTheme.Theme.CHANSON, fiche(1, null), ListesThematiques.Infos(pays = "fr")))
        // 125 bpm places a Pop file in DANCE_HOUSE, while 128 bpm keeps a Chill file out of CHILL.
        assertTrue(EcouteParTheme.dans(EcouteParTheme.Theme.DANCE_HOUSE, fiche(1, null).copy(bpm = 125.0), ListesThematiques.Infos(listOf("Pop"))))
        assertFalse(EcouteParTheme.dans(EcouteParTheme.Theme.CHILL, fiche(1, null).copy(bpm = 128.0), ListesThematiques.Infos(listOf("Chill"))))
    }

    @Test
    fun lesThemesProposesEtLesDecennies() {
        val fiches = listOf(fiche(1, 1984), fiche(2, 1987), fiche(3, 2012), fiche(4, null))
        val proposes = EcouteParTheme.proposes(fiches, { ListesThematiques.Infos(listOf(if (it == 4L) "jazz" else "rock")) })
        // Rock, with 3 files, is proposed; jazz, with 1, is not.
        assertEquals(listOf(EcouteParTheme.Theme.ROCK to 3), proposes)
        val decennies = EcouteParTheme.decennies(fiches)
        // 1984 and 1987 share the 80s, and files without a year come last under "Sans année".
        assertEquals(listOf("Années 80", "Années 2010", "Sans année"), decennies.map { it.libelle })
        assertEquals(listOf(2, 1, 1), decennies.map { it.titres })
        // Choosing 1980 and null plays files 1, 2 and 4; an empty choice plays all 4.
        assertEquals(listOf(1L, 2L, 4L), EcouteParTheme.aJouer(fiches, setOf(1980, null), melanger = { it }))
        assertEquals(4, EcouteParTheme.aJouer(fiches, emptySet(), melanger = { it }).size)
        assertEquals("Thème : Rock · Années 80, Sans année", EcouteParTheme.origine(EcouteParTheme.Theme.ROCK, setOf(null, 1980)))
    }

    @Test
    fun lEcranNeResteAllumeQuEnLectureAuPremierPlan() {
        // Charging-only and foreground are fixed to true, so each case changes only charge,
        // playback, mode or the playback screen.
        fun actif(mode: ModeEcranAllume, charge: Boolean = true, lecture: Boolean = true, ecranLecture: Boolean = false) =
            EcranAllume.actif(mode, enChargeSeulement = true, enCharge = charge, lectureEnCours = lecture, premierPlan = true, ecranLecture = ecranLecture)
        assertTrue(actif(ModeEcranAllume.TOUJOURS))
        assertFalse(actif(ModeEcranAllume.TOUJOURS, charge = false))
        assertFalse(actif(ModeEcranAllume.TOUJOURS, lecture = false))
        // LECTURE keeps the screen on only on the playback screen; JAMAIS never does.
        assertFalse(actif(ModeEcranAllume.LECTURE))
        assertTrue(actif(ModeEcranAllume.LECTURE, ecranLecture = true))
        assertFalse(actif(ModeEcranAllume.JAMAIS, ecranLecture = true))
        // An unknown value falls back to JAMAIS.
        assertEquals(ModeEcranAllume.JAMAIS, ModeEcranAllume.de("inconnu"))
        assertEquals(ModeEcranAllume.LECTURE, ModeEcranAllume.de("lecture"))
    }

    @Test
    fun leCsvDesAimesEstQuoteEtProtegeDesFormules() {
        val t = TitreAime("=HYPERLINK(1)", "Titre, \"cité\"", "fip", "FIP", le = 0, youtube = "dQw4w9WgXcQ")
        val csv = ExportAimes.csv(listOf(t), ZoneOffset.UTC)
        assertEquals(
            "date,artiste,titre,station,jaquette,youtube_music\r\n" +
                "01/01/1970 00:00,'=HYPERLINK(1),\"Titre, \"\"cité\"\"\",FIP,,https://music.youtube.com/watch?v=dQw4w9WgXcQ\r\n",
            csv,
        )
        // A semicolon also triggers quoting.
        assertEquals("\"a;b\"", ExportAimes.champ("a;b"))
        val texte = ExportAimes.texte(listOf(t.copy(artiste = "")), ZoneOffset.UTC)
        // With an empty artist, the bullet holds only the title.
        assertTrue(texte.startsWith("Mes titres aimés — acé webradio (1 titre)\n\n• Titre, \"cité\"\n  FIP, le 01/01/1970 00:00\n"))
    }

    @Test
    fun ecouterAilleursConstruitLesLiensEtOrdonne() {
        // Spotify encodes spaces as %20 and drops "(Radio Edit)"; Apple Music uses + and drops
        // "feat. X"; Qobuz encodes é in UTF-8.
        assertEquals("https://open.spotify.com/search/Air%20Sexy%20Boy", ServiceEcoute.SPOTIFY.urlRecherche("Air", "Sexy Boy (Radio Edit)"))
        assertEquals("https://music.apple.com/search?term=Air+Sexy+Boy", ServiceEcoute.APPLE_MUSIC.urlRecherche("Air feat. X", "Sexy Boy"))
        assertEquals("https://www.qobuz.com/search?q=Beyonc%C3%A9+Halo", ServiceEcoute.QOBUZ.urlRecherche("Beyoncé", "Halo"))
        // The chosen service comes first, then Deezer, whose app is installed, then the remaining
        // services.
        assertEquals(
            listOf(ServiceEcoute.QOBUZ, ServiceEcoute.DEEZER, ServiceEcoute.YOUTUBE_MUSIC, ServiceEcoute.SPOTIFY, ServiceEcoute.APPLE_MUSIC),
            ServiceEcoute.ordonner(setOf("deezer.android.app"), ServiceEcoute.QOBUZ),
        )
        assertNull(ServiceEcoute.de(null))
        // Decoding a segment gives back the text, including é, the space and the slash.
        assertEquals("é /x", EncodageUrl.decoder(EncodageUrl.segment("é /x")))
    }
}
