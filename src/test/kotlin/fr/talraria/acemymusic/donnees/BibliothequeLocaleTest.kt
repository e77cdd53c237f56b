/*
 * Robolectric tests driving the library features through the app's data layer against the fake
 * MediaStore of MediaEssai. ajouter registers a media row with its FLAC bytes and tags, indexer
 * and relire rebuild the index (app.locaux), and attendre runs suspend code to completion. The
 * rows in MediaEssai.lignes and the app's stores are shared state that each test builds up and
 * reads back. Two nested ContentProvider classes are registered under the "media" authority to
 * simulate a consent request and a failing provider. The file-level suppression lets the tests
 * reach members the compiler would otherwise hide.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package fr.talraria.acemymusic.donnees

import android.app.Activity
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.app.RemoteAction
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.graphics.drawable.Icon
import android.net.Uri
import androidx.work.ListenableWorker
import fr.talraria.acemymusic.coeur.SuggestionsAssociation
import fr.talraria.acemymusic.coeur.TitreAime
import fr.talraria.acemymusic.coeur.TitreListe
import fr.talraria.acemymusic.donnees.MediaEssai.ajouter
import fr.talraria.acemymusic.donnees.MediaEssai.attendre
import fr.talraria.acemymusic.donnees.MediaEssai.flac
import fr.talraria.acemymusic.donnees.MediaEssai.indexer
import fr.talraria.acemymusic.ui.FormatListe
import fr.talraria.acemymusic.ui.exporterListe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** The library jobs through the app's data layer: index, link, lists, health check, deletion, classification. */
@RunWith(RobolectricTestRunner::class)
class BibliothequeLocaleTest {
    /**
     * An app instance wired to the fake MediaStore.
     */
    private val app = MediaEssai.app()

    @Test
    fun leTravailDeDetectionIndexeUnFichierPuisLOublie() {
        // File 42 carries a TITLE tag inside the FLAC data, besides the artist, title and album
        // given to the row.
        ajouter(app, 42, "joga.flac", flac(listOf("TITLE=Jóga")), "Björk", "Jóga", "Homogenic")
        val detection = DetectionFichiersWorker(app, Travail.parametres())
        // pret() is awaited before the worker runs, so the index exists when detection fills it.
        assertEquals(ListenableWorker.Result.success(), attendre { app.locaux.pret(); detection.doWork() })
        // Lookup ignores case and accents: "bjork" and "JOGA" find file 42.
        assertEquals(42L, app.locaux.fichier("bjork", "JOGA"))
        assertEquals("flac", app.locaux.fiche(42)!!.format)
        assertEquals(listOf(42L), attendre { app.local.fichiers().map { it.id } })
        // The audio-key worker then gives the file the key the other jobs follow it by.
        attendre { ClesAudioWorker(app, Travail.parametres()).doWork() }
        assertNotNull(app.locaux.fiche(42)!!.cleAudio)
        // Emptying the fake MediaStore makes the next detection drop the file both from the index
        // and from app.local.
        MediaEssai.lignes.clear()
        attendre { DetectionFichiersWorker(app, Travail.parametres()).doWork() }
        assertNull(app.locaux.fichier("Björk", "Jóga"))
        assertTrue(attendre { app.local.fichiers().isEmpty() })
    }

    @Test
    fun unTitreAimeSeRattacheAUnFichierEtLAnnulationLeDetache() {
        // Both files carry unrelated tags, so nothing links them to the liked title on its own.
        ajouter(app, 7, "piste01.flac", flac(emptyList()), "Inconnu", "Piste 1")
        ajouter(app, 8, "piste02.flac", flac(emptyList()), "Inconnu", "Piste 2")
        indexer(app)
        // Liking the title does not make it present locally; only the link below does.
        app.aimes.basculer(TitreAime("Björk", "Jóga", "fip", "FIP", 1_700_000_000))
        assertFalse(app.locaux.present("Björk", "Jóga"))
        // A suggestion pointing at file 7, main source, sure confidence, score 100.
        val suggestion = SuggestionsAssociation.Suggestion(7, SuggestionsAssociation.Source.MAIN,
            SuggestionsAssociation.Confiance.SURE, 100)
        // The returned link (uri and key) is what the undo below needs.
        val faite = app.etatTitres.associer("Björk", "Jóga", suggestion, confirme = true)
        // The index re-read must keep the manual link.
        attendre { app.locaux.relire(false) }
        assertEquals(7L, app.locaux.fichier("Björk", "Jóga"))
        assertEquals(faite.uri, attendre { app.local.association(faite.cle)?.uri })
        var fini: Boolean? = null
        // The callback reports true once the undo is done.
        app.etatTitres.annulerAssociation("Björk", "Jóga", faite) { fini = it }
        assertEquals(true, fini)
        attendre { app.locaux.relire(false) }
        assertNull(app.locaux.fichier("Björk", "Jóga"))
        assertNull(attendre { app.local.association(faite.cle) })
        // Undoing the link keeps the liked title in the liked list.
        assertEquals(listOf("Jóga"), app.aimes.liste.value.map { it.titre })

        // A link made over another one (from the main thread, as the screens do) gives the other back on undo.
        val lien = { uri: String -> // the stored link once it is [uri] (5 s at most)
            attendre { withTimeoutOrNull(5_000) { while (app.local.association(faite.cle)?.uri != uri) delay(10) }; app.local.association(faite.cle)?.uri }
        }
        app.etatTitres.associer("Björk", "Jóga", suggestion, confirme = true)
        lien(faite.uri)
        val autre = app.etatTitres.associer("Björk", "Jóga", suggestion.copy(fichier = 8), confirme = true)
        lien(autre.uri)
        // Undoing the second link restores the first, in the index and in the stored link alike.
        app.etatTitres.annulerAssociation("Björk", "Jóga", autre) {}
        assertEquals(faite.uri, app.locaux.associe("Björk", "Jóga"))
        assertEquals(faite.uri, lien(faite.uri))

        // Dissocier (from the main thread, as the title's menu does) refuses the link; its undo gives the link back,
        // in Room too, and the index's re-read keeps it.
        val avant = app.locaux.dissocier("Björk", "Jóga")
        lien("")
        // Passing the link that dissocier returned to the undo puts that link back.
        app.etatTitres.annulerAssociation("Björk", "Jóga", avant) {}
        assertEquals(faite.uri, lien(faite.uri))
        attendre { app.locaux.relire(false) }
        // The re-read still resolves the title to file 7.
        assertEquals(7L, app.locaux.fichier("Björk", "Jóga"))
    }

    /** The titles' version follows a file renamed in place (same count of files), not its play count. */
    @Test
    fun laVersionDesTitresSuitUnFichierRenomme() = runBlocking {
        // Size and modification time fixed at 1; only play count and name vary below.
        val fiche = FichierIndexe(7, "content://media/external/audio/media/7", "piste01.flac", taille = 1, modifie = 1)
        val fiches = MutableStateFlow(mapOf(7L to fiche))
        // Every other input flow is constant and empty, so only the file map can move the version.
        val version = versionEmpreinte(flowOf(emptyMap()), fiches, flowOf(0), flowOf(emptyMap()),
            flowOf(Triple(emptyList(), emptyMap(), emptySet())))
        val avant = version.first()
        // A new play count leaves the version unchanged.
        fiches.value = mapOf(7L to fiche.copy(lectures = 3))
        assertEquals(avant, version.first())
        // A new name with the same count of files changes it.
        fiches.value = mapOf(7L to fiche.copy(nom = "Björk - Jóga.flac"))
        assertNotEquals(avant, version.first())
    }

    @Test
    fun uneListePersoSExporteEnM3uEtEnXspf() {
        ajouter(app, 3, "joga.flac", flac(emptyList()), "Björk", "Jóga", "Homogenic")
        indexer(app)
        // The angle brackets test escaping in the file name and the XML; the second title has no
        // matching file.
        val liste = app.listesPerso.creer("Soirée <calme>", listOf(
            TitreListe("Björk", "Jóga", "Homogenic", 180_000), TitreListe("Absent", "Introuvable", "", 0),
        ))!!
        val fiches = app.locaux.fiches.value.values.map { it.biblio() }
        // An activity is needed to start the share sheet.
        val ecran = Robolectric.buildActivity(Activity::class.java).setup().get()
        // One title has no file: M3U leaves it out and says so.
        assertEquals(1, exporterListe(ecran, liste, fiches, FormatListe.M3U))
        // The started activity is a chooser whose EXTRA_INTENT carries the send intent; its stream
        // must be a content URI.
        val envoi = shadowOf(ecran).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content", envoi.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)
        val partage = File(app.cacheDir, "partage")
        // In the file name, < and > become _, while the playlist line keeps them; EXTINF gives 180
        // from 180_000 ms, and the path is relative (Music/joga.flac).
        assertEquals("#EXTM3U\n#PLAYLIST:Soirée <calme>\n#EXTINF:180,Björk - Jóga\nMusic/joga.flac\n",
            File(partage, "Soirée _calme_.m3u8").readText())
        assertEquals(0, exporterListe(ecran, liste, fiches, FormatListe.XSPF))
        val xspf = File(partage, "Soirée _calme_.xspf").readText()
        // Inside the XSPF, the name is XML-escaped.
        assertTrue(xspf.contains("<title>Soirée &lt;calme&gt;</title>"))
        assertEquals(2, Regex("<track>").findAll(xspf).count())
    }

    @Test
    fun leMenageTrouveUnDoublonQueLaSuppressionRetireEtRemet() {
        val suppression = DepotSuppression(app)
        ajouter(app, 1, "joga.flac", flac(emptyList()), "Björk", "Jóga")
        // The second file has a "(1)" copy marker and an extra COMMENT tag, so it should be the
        // one in excess.
        ajouter(app, 2, "joga (1).flac", flac(listOf("COMMENT=copie")), "Björk", "Jóga")
        indexer(app)
        // calculer() stops on LibresDeDroits' empty URL pattern (a blanked literal); the duplicate pass runs alone.
        val doublons = attendre { app.menage.analyserDoublons() }
        assertEquals(listOf(listOf(1L, 2L)), doublons.constats.map { it.ids.sorted() })
        // enTrop holds the ids proposed for removal: only the copy.
        assertEquals(setOf(2L), doublons.enTrop)
        // preparer drops the repeated id and the unknown 99.
        val prep = suppression.preparer(listOf(2L, 2L, 99L))!!
        assertEquals(listOf(2L), prep.fiches.map { it.id })
        // As the app does on Android 11 and later: Android's sheet puts the file in the trash, then the entry leaves.
        assertTrue(prep.corbeille)
        // true puts the given media in the trash; at undo, false takes them out.
        suppression.demandeCorbeille(prep.media.values.filterNotNull(), true)
        // apres returns the removal record whose operations carry the URIs the undo works on.
        val retrait = attendre { suppression.apres(prep.fiches, prep.media, true) }
        assertNull(attendre { app.locaux.relire(false); app.locaux.fiche(2) })
        // Annuler: Android takes the file out of the trash, the entry is back at once, and the re-reads keep it.
        suppression.demandeCorbeille(retrait.operations.map { Uri.parse(it.uri) }, false)
        assertNotNull(attendre { suppression.annuler(retrait); app.locaux.fiche(2) })
        // The next re-read must not drop the restored entry.
        assertNotNull(attendre { app.locaux.relire(false); app.locaux.fiche(2) })
    }

    @Test
    fun unFichierSupprimeAvantLaDemandeDAccordQuitteLIndex() {
        val suppression = DepotSuppression(app)
        ajouter(app, 1, "joga.flac", flac(emptyList()), "Björk", "Jóga")
        ajouter(app, 2, "hunter.flac", flac(emptyList()), "Björk", "Hunter")
        indexer(app)
        // Prepared before the consent provider replaces the media authority.
        val prep = suppression.preparer(listOf(1L, 2L))!!
        Robolectric.buildContentProvider(AccordDemande::class.java).create(ProviderInfo().apply { authority = "media" })
        // File 1 deletes and file 2 throws RecoverableSecurityException, so the result is Accord;
        // only file 1 leaves the index.
        assertTrue(attendre { suppression.supprimerDirectement(prep.fiches, prep.media) } is DepotSuppression.Directe.Accord)
        assertNull(app.locaux.fiche(1))
        assertNotNull(app.locaux.fiche(2))
    }

    /** The MediaStore's deletions, where Android asks the user's consent before deleting file 2. */
    class AccordDemande : ContentProvider() {
        override fun onCreate() = true
        /**
         * Queries go to MediaEssai's provider, so reads see the same rows the test added.
         */
        private val media = MediaEssai.Fournisseur()
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            media.query(uri, p, s, a, o)
        override fun getType(uri: Uri): String? = media.getType(uri)
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        /**
         * The id comes from the last path segment; file 2 asks for consent, any other known id is
         * removed from the rows with its file (1 row), and an unknown id deletes nothing (0).
         */
        override fun delete(uri: Uri, s: String?, a: Array<out String>?): Int {
            val id = uri.lastPathSegment?.toLongOrNull()
            // The action needs an icon and a PendingIntent; an empty icon and an immutable intent
            // fill those slots.
            if (id == 2L) throw RecoverableSecurityException(SecurityException(), "Accord", RemoteAction(
                Icon.createWithData(ByteArray(0), 0, 0), "Autoriser", "Autoriser",
                PendingIntent.getActivity(context, 0, Intent("accord"), PendingIntent.FLAG_IMMUTABLE)))
            return MediaEssai.lignes.remove(id)?.let { it.fichier.delete(); 1 } ?: 0
        }
    }

    @Test
    fun unMediaStoreIllisibleLaisseLIndexTelQuel() {
        ajouter(app, 1, "joga.flac", flac(emptyList()), "Björk", "Jóga")
        indexer(app)
        // From here, any media query fails.
        Robolectric.buildContentProvider(MediaIllisible::class.java).create(ProviderInfo().apply { authority = "media" })
        // A re-read that cannot query the MediaStore must leave file 1 in the index.
        attendre { app.locaux.relire(false) }
        assertNotNull(app.locaux.fiche(1))
    }

    /** A MediaStore whose queries fail, as a provider that is restarting does. */
    class MediaIllisible : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query fails, whatever the URI.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            throw IllegalStateException("media")
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun unLongFichierCorrigeALaMainLeResteApresUnRedemarrage() {
        // One hour long, so the type check classes it as long.
        ajouter(app, 5, "mix.flac", flac(emptyList()), "DJ", "Mix de la nuit", dureeMs = 3_600_000)
        indexer(app)
        // verdict lists why the file counts as long; here the duration.
        assertTrue("duree" in app.typesFichiers.verdict(5)!!.raisons)
        // A manual type overrides the verdict.
        app.typesFichiers.corriger(5, "morceau")
        assertFalse(app.typesFichiers.estLong(5))
        // A fresh DepotTypesFichiers sees the override, so it is persisted and not only held in
        // memory.
        assertFalse(DepotTypesFichiers(app, app.portee).estLong(5))
        // null removes the override, and the duration rule applies again.
        app.typesFichiers.corriger(5, null)
        assertTrue(app.typesFichiers.estLong(5))
    }
}
