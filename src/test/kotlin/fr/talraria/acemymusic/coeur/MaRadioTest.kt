/*
 * Tests Ma radio: ids of the form maradio…:<number> that map back to a track, naming the station,
 * and splitting the library into liked, remaining and missing titles. Most of the file tests
 * FileParesseuse, the queue fed with counts per normalised key. It plays retained tracks, can fill
 * from the whole library, never plays the same track twice in a row, and skips excluded tracks.
 * The last test covers Rotation restarting its cycle.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class MaRadioTest {
    private val a = Morceau(1, "Air", "La femme d'argent")
    private val b = Morceau(2, "Nina Simone", "Feeling Good")
    private val c = Morceau(3, "Daft Punk", "Around the World")
    private val biblio = listOf(a, b, c)
    /**
     * Maps each normalised artist and title key to its library id; FileParesseuse finds tracks
     * through it.
     */
    private val index = biblio.associate { Normalisation.cleAime(it.artiste, it.titre) to it.id }

    @Test
    fun unIdDeMorceauFaitLAllerRetour() {
        // morceauDe reads the number after the colon, whatever the prefix variant, and gives null
        // without a colon. estMaRadio rejects "maradiox", and normaliser drops the ":42" suffix.
        assertEquals(42L, MaRadio.morceauDe(MaRadio.idMorceau(a.copy(id = 42))))
        assertEquals(42L, MaRadio.morceauDe("maradio-x:42"))
        assertNull(MaRadio.morceauDe("maradio"))
        assertFalse(MaRadio.estMaRadio("maradiox"))
        assertEquals("maradio-x", MaRadio.normaliser("maradio-x:42"))
    }

    @Test
    fun unNomChoisiPrimeSurLeNomParDefaut() {
        // Without a chosen name the default STATION is returned, and a name keyed by the
        // normalised id replaces its name; other ids are not Ma radio.
        assertEquals(MaRadio.STATION, MaRadio.station("maradio:7"))
        assertEquals("Soir", MaRadio.station("maradio:7", mapOf("maradio" to "Soir"))?.nom)
        assertNull(MaRadio.station("fip"))
    }

    @Test
    fun laSelectionSepareAimesResteEtManquants() {
        // Matching ignores case, so AIR / LA FEMME D'ARGENT finds a. Liked titles missing from the
        // library go to manquants.
        val aime = TitreAime("AIR", "LA FEMME D'ARGENT", "s", "S", 0)
        val absent = TitreAime("Björk", "Jóga", "s", "S", 0)
        val s = MaRadio.selection(biblio, listOf(aime, absent))
        assertEquals(listOf(a), s.aimes)
        assertEquals(listOf(b, c), s.reste)
        assertEquals(listOf(absent), s.manquants)
    }

    @Test
    fun chaqueRetenuPasseUneFoisParPasseSansRepetitionImmediate() {
        // The fixed seed makes the order reproducible, and each of the three keys has count 1.
        val file = FileParesseuse({ biblio }, { index }, completer = false, hasard = Random(3))
        file.ajouter(index.keys.associateWith { 1 })
        // The first three picks cover all three tracks. No pick among the next thirty repeats the
        // one before it, across the pass boundary too.
        val passe = List(3) { file.suivant()!!.id }
        assertEquals(setOf(1L, 2L, 3L), passe.toSet())
        val suite = List(30) { file.suivant()!!.id }
        (passe + suite).zipWithNext().forEach { (x, y) -> assertTrue(x != y) }
    }

    @Test
    fun commencerParImposeLePremierUneSeuleFois() {
        val file = FileParesseuse({ biblio }, { index }, completer = true, hasard = Random(1))
        // commencerPar puts id 3 first. With no retained keys sansSource is true, and completing
        // from the library gives the other two.
        file.commencerPar(3)
        assertEquals(3L, file.suivant()?.id)
        assertTrue(file.sansSource)
        // Sans retenu, la bibliothèque complète : les deux autres, puis un nouveau tour.
        assertEquals(setOf(1L, 2L), setOf(file.suivant()!!.id, file.suivant()!!.id))
    }

    @Test
    fun sansCompleterSeulsLesRetenusSontJouesEtLesExclusJamais() {
        val cleA = Normalisation.cleAime(a.artiste, a.titre)
        val cleB = Normalisation.cleAime(b.artiste, b.titre)
        // Track 2 is excluded, yet retenus counts both keys, and with completer false every pick
        // is track 1.
        val file = FileParesseuse({ biblio }, { index }, completer = false, exclu = { it.id == 2L })
        file.ajouter(mapOf(cleA to 2, cleB to 5))
        assertEquals(2, file.retenus)
        repeat(5) { assertEquals(1L, file.suivant()?.id) }
    }

    @Test
    fun lesClesCumulentDiffusionsEtAimes() {
        // Keys add up plays and likes: Air has 5 plays and 1 like, making 6, and Nina has 2.
        val cles = FileParesseuse.cles(
            listOf(TitreAime("Air", "La femme d'argent", "s", "S", 0)),
            listOf(
                TitreDiffuse("Nina Simone", "Feeling Good", "fip", 2, 10),
                TitreDiffuse("Air", "La femme d'argent", "fip", 5, 1),
            ),
        )
        assertEquals(listOf(6, 2), cles.values.toList())
    }

    @Test
    fun uneBibliothequeVideNeDonneRien() {
        // An empty library gives null even when completer is true.
        assertNull(FileParesseuse({ emptyList() }, { emptyMap() }, completer = true).suivant())
    }

    @Test
    fun unCycleQueSeulLeTitreJusteJoueTermineRepart() {
        // Deux fichiers du même titre restent seuls au cycle : le premier joué, le second ne peut suivre.
        val air = Piste("1", "Air", "Playground Love", "", false, 0)
        val r = Rotation(listOf(air, air.copy(id = "2"), Piste("3", "Daft Punk", "Da Funk", "", false, 0)),
            cycle = listOf("3"), rng = SplitMix64(1))
        // cycle lists 3 as already drawn, so the first draw is file 1 or 2; the second draw
        // restarts the cycle and returns 3.
        r.tirer()
        assertEquals("3", r.tirer()?.piste?.id)
    }
}
