/*
 * Tests the pure helpers behind the play queue: where "play next" inserts, how far a free window
 * reaches, when a list ends, how the repeat mode cycles, and how a shuffle is applied and undone
 * as a series of moves. In the boolean lists, true marks an entry that was asked for.
 */
package fr.talraria.acemymusic.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FileAttenteTest {
    @Test
    fun lireEnsuitePasseApresLesDemandesDejaEnTete() {
        // After two requested entries at the head, the new one goes at index 2; with none at the
        // head, it goes at 0.
        assertEquals(2, FileAttente.placeEnsuite(listOf(true, true, false, true)))
        assertEquals(0, FileAttente.placeEnsuite(listOf(false, true)))
    }

    @Test
    fun laFenetreLibreSArreteALaPremiereDemande() {
        // fenetreLibre counts the entries before the first request, capped by the second argument,
        // which gives 0 when that argument is 0.
        assertEquals(2, FileAttente.fenetreLibre(listOf(false, false, true), 5))
        assertEquals(2, FileAttente.fenetreLibre(listOf(false, false), 5))
        assertEquals(0, FileAttente.fenetreLibre(listOf(false), 0))
        assertEquals(0, FileAttente.cible(7, 0))
        assertEquals(2, FileAttente.cible(7, 3))
    }

    @Test
    fun uneListeNeFinitQueSansRepetition() {
        // Only AUCUNE ends the list, and only when the first argument is true.
        assertTrue(FileAttente.finDeListe(true, 0, Repetition.AUCUNE))
        assertFalse(FileAttente.finDeListe(true, 0, Repetition.LISTE))
        assertFalse(FileAttente.finDeListe(false, 0, Repetition.AUCUNE))
    }

    @Test
    fun laRepetitionSauteLaListeHorsListe() {
        // From AUCUNE the next mode is LISTE when playing a list and TITRE otherwise; TITRE goes
        // back to AUCUNE.
        assertEquals(Repetition.LISTE, Repetition.AUCUNE.suivante(parListe = true))
        assertEquals(Repetition.TITRE, Repetition.AUCUNE.suivante(parListe = false))
        assertEquals(Repetition.AUCUNE, Repetition.TITRE.suivante(parListe = true))
    }

    @Test
    fun leMelangeGardeLaTeteEtSeRestaure() {
        val origine = (1..20).toList()
        // The same seed gives the same order, and the first two entries stay in place. restaurer
        // returns the original order and keeps 99, which the original lacked, at the end.
        val melange = OrdreAleatoire.melanger(origine, enTete = 2, graine = 7)
        assertEquals(listOf(1, 2), melange.take(2))
        assertEquals(origine.toSet(), melange.toSet())
        assertEquals(melange, OrdreAleatoire.melanger(origine, enTete = 2, graine = 7))
        assertEquals(origine + 99, OrdreAleatoire.restaurer(listOf(99) + melange, origine))
    }

    @Test
    fun lesDeplacementsRealisentLaPermutation() {
        val actuel = listOf("a", "b", "a", "c")
        val voulu = listOf("c", "a", "a", "b")
        // Duplicate "a" entries are matched in order, index 0 then index 2. Applying each move as
        // remove-then-insert rebuilds voulu, and an order that is already identity needs no moves.
        val ordre = OrdreAleatoire.permutation(actuel, voulu)
        assertEquals(listOf(3, 0, 2, 1), ordre)
        val liste = actuel.toMutableList()
        OrdreAleatoire.deplacements(ordre).forEach { (de, vers) -> liste.add(vers, liste.removeAt(de)) }
        assertEquals(voulu, liste)
        assertEquals(emptyList<Pair<Int, Int>>(), OrdreAleatoire.deplacements(listOf(0, 1, 2)))
    }
}
