/*
 * Drives tag corrections, duration repair and known-tag bookkeeping end to end against the fake
 * MediaStore from MediaEssai. Each test adds a row backed by real bytes, indexes it, fetches the
 * app's record for it, then previews, applies or undoes through app.corrections or app.durees.
 * Every app call goes through attendre, which runs it off the main thread while the main looper
 * idles. Results are checked through the app's readers and on the file's raw bytes, and the
 * correction journal holds one entry after a write and none after an undo or a refusal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package fr.talraria.acemymusic.donnees

import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.EcritureTags
import fr.talraria.acemymusic.coeur.TagsConnus
import fr.talraria.acemymusic.coeur.duree.CasDuree
import fr.talraria.acemymusic.coeur.duree.Mp3Trames
import fr.talraria.acemymusic.donnees.DepotCorrections.IssueAnnulation
import fr.talraria.acemymusic.donnees.MediaEssai.ajouter
import fr.talraria.acemymusic.donnees.MediaEssai.attendre
import fr.talraria.acemymusic.donnees.MediaEssai.flac
import fr.talraria.acemymusic.donnees.MediaEssai.indexer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tagging jobs through the app's own path: write and undo, duration repair, checked tags, known tags. */
@RunWith(RobolectricTestRunner::class)
class CorrectionsTagsTest {
    /**
     * MediaEssai.app() empties the fake MediaStore rows and registers its provider, so each test
     * instance starts with no audio.
     */
    private val app = MediaEssai.app()
    private val corrections get() = app.corrections
    /**
     * The values every preview proposes; the title differs from the TITLE=Ancien the test files
     * start with.
     */
    private val valeurs = mapOf<ChampTag, Any?>(ChampTag.TITRE to "Jóga", ChampTag.ARTISTE to "Björk", ChampTag.ANNEE to 1997)

    /**
     * Builds a preview of the same change for f on each call; getOrThrow turns a failed
     * preparation into a test failure.
     */
    private fun preparer(f: FichierIndexe) = attendre {
        corrections.preparer(f, valeurs, null, "tags", listOf("Titre : Ancien → Jóga"), "saisie")
    }.getOrThrow()

    @Test
    fun desTagsCorrigesSEcriventDansLeFlacEtLAnnulationRemetLeFichier() {
        // The original bytes are kept so the undo can be checked byte for byte; COMMENT is a field
        // the correction leaves alone.
        val avant = flac(listOf("TITLE=Ancien", "COMMENT=gardé"))
        val ligne = ajouter(app, 10, "joga.flac", avant, "Björk", "Ancien")
        indexer(app)
        val f = app.locaux.fiche(10)!!
        assertEquals("Ancien", attendre { corrections.lire(f) }.champs.titre)
        val p = preparer(f)
        val ecrit = attendre { corrections.appliquer(p, relire = false) }
        assertEquals("Tags écrits et contrôlés (audio identique).", ecrit.getOrThrow())
        // Reads the written bytes with EcritureTags directly, apart from the app's index, to see
        // what really landed in the FLAC.
        val relu = EcritureTags.lire("flac", ligne.fichier.readBytes()).champs
        assertEquals("Jóga" to 1997, relu.titre to relu.annee)
        val (faite, annulable) = attendre { corrections.derniereEcriture(f) }!!
        assertTrue(annulable)
        assertEquals(listOf("Titre : Ancien → Jóga"), faite.changements)
        assertEquals(IssueAnnulation.Faite("Fichier remis tel qu'il était avant la correction."),
            attendre { corrections.annuler(f, faite, relire = false) })
        assertArrayEquals(avant, ligne.fichier.readBytes())
        assertTrue(corrections.journal().isEmpty())
    }

    @Test
    fun unFichierChangeEntreTempsNEstNiEcraseNiRemis() {
        val ligne = ajouter(app, 11, "joga.flac", flac(listOf("TITLE=Ancien")), "Björk", "Ancien")
        indexer(app)
        val f = app.locaux.fiche(11)!!
        val p = preparer(f)
        val autre = flac(listOf("TITLE=Autre"))
        ligne.fichier.writeBytes(autre)
        val refus = attendre { corrections.appliquer(p, relire = false) }
        // The file was rewritten straight on disk after the preview, bypassing the resolver's
        // stream supplier, and the apply must refuse, leaving those bytes and the journal
        // untouched.
        assertEquals("le fichier a changé depuis l'aperçu : rien n'est écrit", refus.exceptionOrNull()?.message)
        assertArrayEquals(autre, ligne.fichier.readBytes())
        assertTrue(corrections.journal().isEmpty())
        // Written, then changed by another app: Annuler no longer overwrites it.
        val p2 = preparer(f)
        attendre { corrections.appliquer(p2, relire = false) }.getOrThrow()
        val faite = corrections.journal().single()
        val retouche = flac(listOf("TITLE=Retouché"))
        ligne.fichier.writeBytes(retouche)
        assertEquals(IssueAnnulation.Erreur("Le fichier a changé depuis la correction : Annuler n'est plus possible."),
            attendre { corrections.annuler(f, faite, relire = false) })
        assertArrayEquals(retouche, ligne.fichier.readBytes())
    }

    /**
     * Every test frame is this many bytes and starts with the same four header bytes.
     */
    private val longueur = 417
    /**
     * Byte 100 carries the frame's index truncated to a byte, so consecutive frames are not
     * identical.
     */
    private fun trame(marque: Int) = ByteArray(longueur).also {
        it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x40; it[100] = marque.toByte()
    }

    @Test
    fun uneDureeFausseEstTrouveeEtReparee() {
        // A Xing header that announces 500 frames before 1000 frames of audio.
        val xing = trame(0).also {
            "Xing".forEachIndexed { k, c -> it[36 + k] = c.code.toByte() }
            // Byte 43 is the low byte of the Xing flags word; setting it to 1 marks that a frame
            // count field follows.
            it[43] = 1
            // Writes 500 big-endian into bytes 44 to 47: k = 0 and k = 1 give 0, k = 2 gives 1 and
            // k = 3 gives 244, since 500 = 256 + 244.
            for (k in 0 until 4) it[44 + k] = (500 ushr (24 - 8 * k)).toByte()
        }
        // The Xing frame comes first, then 1000 marked frames, so the file holds 1001 frames while
        // its header claims 500.
        val mp3 = (0 until 1000).fold(xing) { acc, i -> acc + trame(i) }
        // The duration the row claims, from 500 frames of 1152 samples at 44100 Hz: 576 000 000 /
        // 44100 = 13061 ms after integer division.
        val annonce = 500L * 1152 * 1000 / 44100
        val ligne = ajouter(app, 12, "long.mp3", mp3, "Artiste", "Long", dureeMs = annonce, mime = "audio/mpeg")
        indexer(app)
        assertTrue(attendre { app.durees.examiner() })
        assertEquals(CasDuree.ENTETE_FAUSSE, app.durees.mesure(12)?.cas)
        val f = app.locaux.fiche(12)!!
        assertNotNull(app.durees.reparation(f))
        assertEquals("Durée réparée et contrôlée (audio identique).", attendre { app.durees.reparer(f, null) }.getOrThrow())
        // Measured against the 1000-frame duration, 26122 ms, the repaired file must show no
        // problem case.
        assertNull(Mp3Trames.mesurer(ligne.fichier.readBytes(), 1000L * 1152 * 1000 / 44100).cas)
        assertEquals("duree", corrections.journal().single().nature)
    }

    @Test
    fun unTitreVerifieOublieSesTagsConnusEtLesRefuseEnsuite() {
        // An untagged FLAC, so the known tags kept next yield a non-empty list of changes.
        ajouter(app, 20, "joga.flac", flac(emptyList()), "Björk", "Jóga")
        indexer(app)
        val connus = TagsConnus(titre = "Jóga", artiste = "Björk", album = "Homogenic", annee = 1997, source = "MusicBrainz")
        attendre { app.tagsConnus.garder(mapOf(20L to connus)) }
        val f = app.locaux.fiche(20)!!
        assertFalse(app.tagsConnus.changements(f).isEmpty())
        // Kept in Room: a new depot reads them back.
        val relu = DepotTagsConnus({ app.local.base })
        attendre { relu.charger() }
        assertEquals("Homogenic", relu.bruts(20)?.album)
        assertTrue(20L in attendre { app.controles.nonControles() })
        // Marking the title checked removes it from the unchecked list and drops its kept known
        // tags, a drop the loop below has to wait for.
        app.controles.verifier(20)
        assertTrue(app.controles.verifie(20))
        assertFalse(20L in attendre { app.controles.nonControles() })
        attendre { while (app.tagsConnus.bruts(20) != null) kotlinx.coroutines.delay(10) }
        // Once the title is checked, keeping the same known tags again must leave nothing stored
        // for it.
        attendre { app.tagsConnus.garder(mapOf(20L to connus)) }
        assertNull(app.tagsConnus.de(20))
        app.controles.verifier(20, oui = false)
        assertFalse(app.controles.verifie(20))
    }
}
