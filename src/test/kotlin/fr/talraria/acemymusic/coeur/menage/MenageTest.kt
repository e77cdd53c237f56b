/*
 * Checks the library-maintenance rules. Each detector takes FicheMenage entries built by f and m
 * and returns findings. A finding carries ids, a kind (sorte), a checked flag (coche) and proposed
 * corrections, which are either tag rewrites with before and after maps or a move to the trash.
 * The shared rules in ReglesCommunes (guest credits, casing, encoding repair, low bitrate, best
 * copy) are called directly. DossiersVides works on an in-memory tree passed as a lookup function.
 * No state is shared between tests, since each call builds its own input.
 */
package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.DossiersVides
import fr.talraria.acemymusic.coeur.FicheBiblio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 32 : santé de la bibliothèque et ménage (règles et détecteurs). */
class MenageTest {
    /**
     * Builds one track with full default tags, so two calls that differ only by id describe
     * identical tags and each test overrides only the field it checks.
     */
    private fun f(id: Long, artiste: String = "Air", titre: String = "Sexy Boy", album: String = "Moon Safari",
                  nom: String = "Air - Sexy Boy.mp3", annee: Int? = 1998, format: String = "mp3", debit: Int? = 320,
                  duree: Long = 200_000, lectures: Int = 1) =
        FicheBiblio(id, nom, artiste, titre, album, annee, duree, format = format, debitKbps = debit, lectures = lectures)

    /**
     * Wraps a track with the extra data the detectors read; the root folder is always "Musique",
     * which comes back as the folder of a Corbeille correction.
     */
    private fun m(fiche: FicheBiblio, artisteAlbum: String? = null, genre: String? = null, sha: String? = null,
                  ecrivable: Boolean = true, vu: Long = 0) =
        FicheMenage(fiche, "Musique", artisteAlbum, genre, sha, ecrivable = ecrivable, vu = vu)

    @Test
    fun leFeatDuTitrePasseALArtiste() {
        // Only track 1 carries a guest in its title, so single() also fails if the plain track 2
        // were flagged.
        val c = FeatMalPlace.detecter(listOf(m(f(1, titre = "Sexy Boy (feat. Beck)")), m(f(2)))).single()
        assertEquals("Sexy Boy", c.titre)
        // The Tags correction keeps the old value of each changed field next to the new one:
        // "(feat. Beck)" leaves the title and is appended to the artist as "feat. Beck".
        assertEquals(Correction.Tags(1, mapOf(ChampTag.TITRE to "Sexy Boy (feat. Beck)", ChampTag.ARTISTE to "Air"),
            mapOf(ChampTag.TITRE to "Sexy Boy", ChampTag.ARTISTE to "Air feat. Beck")), c.corrections.single())
        assertTrue(c.coche)
        // The artist already names the guest (written "ft."), so only the title is in the
        // after-map and the artist is left untouched.
        val deja = FeatMalPlace.detecter(listOf(m(f(1, artiste = "Air ft. Beck", titre = "Sexy Boy [ft. Beck]")))).single()
        assertEquals(mapOf(ChampTag.TITRE to "Sexy Boy"), (deja.corrections.single() as Correction.Tags).apres)
        // A file that cannot be written is still reported, but with no correction.
        assertTrue(FeatMalPlace.detecter(listOf(m(f(1, titre = "X (feat. Y)"), ecrivable = false))).single().corrections.isEmpty())
        // For a string that is only a guest credit, the expected pair is the trimmed credit and
        // null.
        assertEquals("feat. X" to null, ReglesCommunes.invites(" feat. X"))
    }

    @Test
    fun lesMajusculesEtLEncodageCasseSeCorrigent() {
        // The all-caps album "BEST" gets no entry in the after-map, just as enMajuscules does not
        // count "ABBA" as all caps.
        val c = Majuscules.detecter(listOf(m(f(1, titre = "LA VIE EN ROSE", album = "BEST")))).single()
        // An all-caps title is expected back in sentence case ("La vie en rose"), not title case.
        assertEquals(mapOf(ChampTag.TITRE to "La vie en rose"), (c.corrections.single() as Correction.Tags).apres)
        assertFalse(ReglesCommunes.enMajuscules("ABBA"))
        // casseTitre keeps "of" and "the" lower case except at the start and capitalises each
        // hyphen part, so "hip-hop" becomes "Hip-Hop".
        assertEquals("The Lord of the Rings - Hip-Hop", ReglesCommunes.casseTitre("the lord OF the rings - hip-hop"))
        assertEquals("Beyoncé", ReglesCommunes.reparerEncodage("BeyoncÃ©"))
        // Text that needs no repair gives null, which lets callers tell "unchanged" from a
        // repaired value.
        assertNull(ReglesCommunes.reparerEncodage("Beyoncé"))
        val e = Encodage.detecter(listOf(m(f(1, artiste = "BeyoncÃ©", titre = "DÃ©jÃ\u00A0 vu")))).single()
        assertEquals(mapOf(ChampTag.ARTISTE to "Beyoncé", ChampTag.TITRE to "Déjà vu"),
            (e.corrections.single() as Correction.Tags).apres)
    }

    @Test
    fun lArtisteDAlbumEtLAnneeSeDeduisentDuResteDeLAlbum() {
        // Only track 1, whose album artist is the empty string, is reported and filled with "Air",
        // the value track 2 of the same album carries; track 3, with null, is not part of the
        // finding.
        val a = AlbumArtisteAbsent.detecter(listOf(m(f(1), artisteAlbum = ""), m(f(2), artisteAlbum = "Air"),
            m(f(3), artisteAlbum = null))).single()
        assertEquals(listOf(1L), a.ids)
        assertEquals(mapOf(ChampTag.ARTISTE_ALBUM to "Air"), (a.corrections.single() as Correction.Tags).apres)
        // Tracks 1 and 2 agree on 1998 and Pop; track 3 says 1999 and Rock and track 4 has
        // neither, so one finding of kind "contradictoires" covers 3 and 4.
        val g = AnneeGenre.detecter(listOf(m(f(1), genre = "Pop"), m(f(2), genre = "Pop"), m(f(3, annee = 1999), genre = "Rock"),
            m(f(4, annee = null), genre = null)))
        val c = g.single()
        assertEquals(listOf(3L, 4L), c.ids)
        assertEquals("contradictoires", c.sorte)
        // Track 3 gets both majority values; track 4 gets only the year, and its null genre stays
        // unfilled.
        assertEquals(listOf(mapOf(ChampTag.ANNEE to 1998, ChampTag.GENRE to "Pop"), mapOf(ChampTag.ANNEE to 1998)),
            c.corrections.map { (it as Correction.Tags).apres })
        // With an empty album name there is no group to take values from, so the finding comes
        // with no correction.
        val sansAlbum = AnneeGenre.detecter(listOf(m(f(5, album = "", annee = null)))).single()
        assertTrue(sansAlbum.corrections.isEmpty())
    }

    @Test
    fun debitFaibleEtJamaisEcoutesSontSignalesSansCorrection() {
        // Expected thresholds: MP3 at 127 kbps is low, M4A at 96 is not, Opus at 63 is low, FLAC
        // never is; the format check ignores case ("MP3").
        assertTrue(ReglesCommunes.debitFaible("MP3", 127))
        assertFalse(ReglesCommunes.debitFaible("m4a", 96))
        assertTrue(ReglesCommunes.debitFaible("opus", 63))
        assertFalse(ReglesCommunes.debitFaible("flac", 8))
        // Track 3 has no known bitrate and is not flagged; the two low ones come back lowest first
        // (64, then 112).
        val d = DebitFaible.detecter(listOf(m(f(1, debit = 112)), m(f(2, debit = 64)), m(f(3, debit = null))))
        assertEquals(listOf(2L, 1L), d.map { it.ids.single() })
        // Findings without a correction are not pre-checked.
        assertFalse(d[0].coche)
        // 100 days in seconds, far enough from 0 that "now minus DELAI_S" stays positive.
        val maintenant = 100L * 24 * 3600
        // Only track 1 qualifies: never played and seen exactly DELAI_S ago. Track 2 is one second
        // short of that, track 3 has vu 0, and track 4 has two plays.
        val p = PeuEcoutes(maintenant).detecter(listOf(
            m(f(1, lectures = 0), vu = maintenant - PeuEcoutes.DELAI_S),
            m(f(2, lectures = 0), vu = maintenant - PeuEcoutes.DELAI_S + 1),
            m(f(3, lectures = 0), vu = 0), m(f(4, lectures = 2), vu = 1)))
        assertEquals(listOf(1L), p.map { it.ids.single() })
    }

    @Test
    fun lesDoublonsExactsGardentLeMeilleurFichier() {
        // Tracks 1 and 2 share the hash "abc"; track 3 has its own hash and stays out of the
        // finding.
        val c = DoublonsFichiers.detecter(listOf(
            m(f(1, nom = "Air - Sexy Boy (1).mp3"), sha = "abc"),
            m(f(2, nom = "Air - Sexy Boy.mp3"), sha = "abc"),
            m(f(3, nom = "Autre.mp3", titre = "Kelly", duree = 100_000), sha = "def"))).single()
        assertEquals(DoublonsFichiers.MEME_CONTENU, c.sorte)
        // The kept file comes first in ids: track 2, whose name has no "(1)" copy marker; track 1
        // goes to the trash with a reason naming the kept file.
        assertEquals(listOf(2L, 1L), c.ids)
        assertEquals(Correction.Corbeille(1, "Air - Sexy Boy (1).mp3", "Musique", "copie de Air - Sexy Boy.mp3"),
            c.corrections.single())
        assertTrue(c.coche)
    }

    @Test
    fun leMeilleurExemplaireSuitSesCriteresSuccessifs() {
        // Builds a candidate with good defaults (4 tags, cover, plain name, not suspect), so each
        // assertion below varies one criterion.
        fun c(format: String, debit: Int?, tags: Int = 4, pochette: Boolean = true, nom: String = "a.mp3", suspect: Boolean = false) =
            ReglesCommunes.Candidat(format, debit, tags, pochette, nom, suspect = suspect)
        // meilleur returns the index of the winner; FLAC beats MP3 at 320 kbps.
        assertEquals(1, ReglesCommunes.meilleur(listOf(c("mp3", 320), c("flac", 900))))
        // Between two otherwise equal files, the suspect one loses.
        assertEquals(1, ReglesCommunes.meilleur(listOf(c("flac", 900, suspect = true), c("flac", 900))))
        // Same format: a 16 kbps gap (304 against 320) lets the higher bitrate win despite 1 tag
        // against 4, while a 15 kbps gap (305) lets the better-tagged file win.
        assertEquals(1, ReglesCommunes.meilleur(listOf(c("mp3", 304), c("mp3", 320, tags = 1))))
        assertEquals(0, ReglesCommunes.meilleur(listOf(c("mp3", 305), c("mp3", 320, tags = 1))))
        // With everything else equal, the name carrying a "(2)" copy marker loses.
        assertEquals(1, ReglesCommunes.meilleur(listOf(c("mp3", 320, nom = "a (2).mp3"), c("mp3", 320, nom = "abc.mp3"))))
        assertTrue(ReglesCommunes.estCopie("Titre - Copie.flac"))
        assertFalse(ReglesCommunes.estCopie("Titre_12.ogg"))
        // Expected: 59 s against 60 s counts as a short version, 150 s against 200 s does not.
        assertTrue(ReglesCommunes.versionCourte(59_000, 60_000))
        assertFalse(ReglesCommunes.versionCourte(150_000, 200_000))
    }

    @Test
    fun lesDossiersVidesSontElaguesSansToucherAuxRacines() {
        // Maps each path to its entries, the boolean marking a folder: A1 holds only ".nomedia"
        // and A only the empty A1 plus "cover.jpg", while B holds an audio file.
        val arbre = mapOf(
            "Music" to listOf(DossiersVides.Entree("A", true), DossiersVides.Entree("B", true)),
            "Music/A" to listOf(DossiersVides.Entree("A1", true), DossiersVides.Entree("cover.jpg")),
            "Music/A/A1" to listOf(DossiersVides.Entree(".nomedia")),
            "Music/B" to listOf(DossiersVides.Entree("x.mp3")))
        val t = DossiersVides.trouver(listOf("Music")) { arbre[it] }
        // Deepest folder first, so a child is removed before its parent; the root "Music" is never
        // listed.
        assertEquals(listOf("Music/A/A1", "Music/A"), t.dossiers)
        // The leftover technical files that go with the pruned folders.
        assertEquals(listOf("Music/A/A1/.nomedia", "Music/A/cover.jpg"), t.techniques)
        // Starting from a single folder, the plan climbs to each parent that becomes empty.
        val p = DossiersVides.plan("Music/A/A1") { arbre[it] }
        assertEquals(listOf("Music/A/A1", "Music/A"), p.dossiers)
        assertTrue(DossiersVides.protege("Download/NewPipe"))
        // Extra protected roots match regardless of case and surrounding slashes.
        assertTrue(DossiersVides.protege("x/y", listOf("/X/Y/")))
        assertEquals("dossier « Music/A » vide supprimé", DossiersVides.message(t.dossiers))
    }
}
