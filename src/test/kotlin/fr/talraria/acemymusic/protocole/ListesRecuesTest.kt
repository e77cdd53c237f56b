/*
 * Covers lists proposed by another app through the mymusic1 contract, and the import of a library
 * export. Lists arrive three ways: an ordered broadcast to the app package (diffuser), a
 * MediaSession custom command handled by CommandeListes, or a direct call to TraiteurListes with
 * the recording Suite. Every path matches titles against the six-track library published before
 * each test, then answers accepted with a found count or refused with a reason. Radio playlists
 * are kept in DepotPlaylistsRecues and notified, not played. The migration tests run
 * MigrationBibliotheque on an in-memory ExportFictif and check the copied tables, the keys, the
 * single confirmation and the refusal of a damaged resource.
 */
package fr.talraria.acemymusic.protocole

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.MainActivity
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.migration.ImportBibliotheque
import fr.talraria.acemymusic.coeur.migration.ImportCorrompu
import fr.talraria.acemymusic.coeur.migration.SourceExport
import fr.talraria.acemymusic.donnees.BaseLocale
import fr.talraria.acemymusic.donnees.ClesLocales
import fr.talraria.acemymusic.donnees.DepotPlaylistsRecues
import fr.talraria.acemymusic.donnees.KeystoreEnMemoire
import fr.talraria.contrat.mymusic1.Manifeste
import fr.talraria.contrat.mymusic1.NatureRessource
import fr.talraria.contrat.mymusic1.Ndjson
import fr.talraria.contrat.mymusic1.Protocole
import fr.talraria.contrat.mymusic1.RessourceExportee
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import fr.talraria.contrat.mymusic1.Contexte
import fr.talraria.contrat.mymusic1.ListeDemandee
import fr.talraria.contrat.mymusic1.Reponse
import fr.talraria.contrat.mymusic1.TitreDemande
import fr.talraria.contrat.mymusic1.Xspf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Listes reçues d'une autre appli (job 49) et playlists des radios (job 50). */
@RunWith(RobolectricTestRunner::class)
class ListesRecuesTest {
    /**
     * The application context, typed as RadiosApp so its stores and library can be reached.
     */
    private val app = ApplicationProvider.getApplicationContext<RadiosApp>()

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Files 1 to 6; the found ids asserted below refer to these numbers.
     */
    private val bibliotheque = listOf(
        Morceau(1, "Daft Punk", "One More Time"),
        Morceau(2, "Air", "Sexy Boy"),
        Morceau(3, "Justice", "D.A.N.C.E."),
        Morceau(4, "Phoenix", "Lisztomania"),
        Morceau(5, "Cassius", "Feeling for You"),
        Morceau(6, "Sébastien Tellier", "La Ritournelle"),
    )

    /**
     * Each pair is artist to title; the station is set only for radio playlists, and the list name
     * is fixed.
     */
    private fun liste(contexte: Contexte, vararg titres: Pair<String, String>, station: String? = null) =
        ListeDemandee(contexte, titres.map { TitreDemande(it.first, it.second) }, station, "Liste de test")

    @Before
    fun bibliothequePrete() {
        // The local stores must be ready before the library is published and any list is matched.
        runBlocking { app.locaux.pret() }
        app.musique.publier(bibliotheque)
    }

    /** Envoie la liste comme le fait l'émetteur, sous les noms du contrat (diffusion ordonnée), et rend (code, motif, trouvés). */
    private fun diffuser(xspf: String?): Triple<Int, String?, Int> {
        // Written by onReceive on the main looper and read by the polling loop below.
        var resultat: Triple<Int, String?, Int>? = null
        val retour = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Code, reason taken from resultData, and found count from the result extras, or
                // -1 when the count is absent.
                resultat = Triple(resultCode, resultData, getResultExtras(true).getInt(Protocole.EXTRA_NOMBRE_TROUVES, -1))
            }
        }
        val intent = Intent(Protocole.ACTION_PROPOSER_LISTE).setPackage(app.packageName)
        if (xspf != null) intent.putExtra(Protocole.EXTRA_XSPF, xspf)
        // Ordered broadcast with RESULT_CANCELED (0) as the initial code, so a receiver that sets
        // nothing leaves code 0.
        app.sendOrderedBroadcast(intent, null, retour, null, Activity.RESULT_CANCELED, null, null)
        // Gives the receivers up to 10 seconds, idling the main looper every 20 ms so the final
        // receiver runs; with no answer the test fails.
        val fin = System.currentTimeMillis() + 10_000
        while (resultat == null && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return resultat ?: error("pas de réponse à la diffusion")
    }

    @Test
    fun uneListeDiffuseeEstAccepteeJoueeEtJournalisee() {
        val xspf = Xspf.encoder(liste(Contexte.CHEZ_MOI, "Air" to "Sexy Boy", "Inconnu" to "Rien du tout"))
        // One of the two titles is in the library: code 1, no reason, 1 found.
        assertEquals(Triple(1, null, 1), diffuser(xspf))
        // The started service intent carries the list to play; Air – Sexy Boy is file 2.
        val aJouer = ListeAJouer.depuis(shadowOf(app).nextStartedService)!!
        assertEquals(listOf(2L), aJouer.ids)
        assertEquals(Contexte.CHEZ_MOI, aJouer.contexte)
        // The last received list is logged in the "listes_recues" preferences as its context and
        // file ids.
        val journal = app.getSharedPreferences("listes_recues", Context.MODE_PRIVATE)
        assertEquals("chez_moi", journal.getString("contexte", null))
        assertEquals("2", journal.getString("fichiers", null))
    }

    @Test
    fun uneListeIllisibleOuAbsenteEstRefusee() {
        // Unparseable XSPF and a missing extra are both refused as "liste_invalide" with 0 found.
        assertEquals(Triple(0, "liste_invalide", 0), diffuser("<playlist>pas du xspf"))
        assertEquals(Triple(0, "liste_invalide", 0), diffuser(null))
        // A refused list starts no playback service.
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * Records the found titles passed to traiter and counts each fallback to the library mix.
     */
    private class Suite : SuiteDeLaListe {
        val traitees = mutableListOf<List<Morceau>>()
        var mix = 0
        override fun traiter(liste: ListeDemandee, trouves: List<Morceau>) { traitees += trouves }
        override fun bibliotheque(liste: ListeDemandee) { mix++ }
    }

    @Test
    fun leTraiteurDecideSelonLeContexte() {
        val suite = Suite()
        // The library is passed as a supplier, so the empty-library case below can reuse the same
        // Suite.
        val traiteur = TraiteurListes({ bibliotheque }, suite)
        val cinq = bibliotheque.take(5).map { it.artiste to it.titre }.toTypedArray()
        // Une liste proche exige 5 titres trouvés.
        assertEquals(Reponse.refusee("aucun_titre"), traiteur.traiter(liste(Contexte.PLAYLIST_PROCHE, *cinq.copyOf(4).requireNoNulls())))
        assertEquals(Reponse.acceptee(5), traiteur.traiter(liste(Contexte.PLAYLIST_PROCHE, *cinq)))
        // Rien de trouvé : Mon mix à la place pour l'attente, refus pour « chez moi », acceptée pour la radio.
        val rien = "Personne" to "Aucun titre connu"
        // With no title found, a waiting list falls back to the mix and is accepted with 0. A
        // "chez moi" list is refused, and a radio playlist is accepted with 0.
        assertEquals(Reponse.acceptee(0), traiteur.traiter(liste(Contexte.ATTENTE_COUPURE, rien)))
        assertEquals(1, suite.mix)
        assertEquals(Reponse.refusee("aucun_titre"), traiteur.traiter(liste(Contexte.CHEZ_MOI, rien)))
        assertEquals(Reponse.acceptee(0), traiteur.traiter(liste(Contexte.PLAYLIST_RADIO, rien)))
        // traiter ran only twice: the accepted nearby list with 5 titles and the radio playlist
        // with 0. Neither refusals nor the mix fallback call it.
        assertEquals(listOf(5, 0), suite.traitees.map { it.size })
        // Bibliothèque vide : pas de Mon mix, la liste d'attente est refusée.
        assertEquals(Reponse.refusee("aucun_titre"), TraiteurListes({ emptyList() }, suite).traiter(liste(Contexte.ATTENTE_COUPURE, rien)))
        assertEquals(1, suite.mix)
    }

    @Test
    fun laCommandeDeSessionRepondOuRefuseLAppelant() {
        val joue = mutableListOf<ListeAJouer>()
        // The decision goes through ProposerListe.decider, but lists to play are collected in joue
        // instead of being played.
        val commande = CommandeListes(app, CoroutineScope(Dispatchers.Default), { ProposerListe.decider(app, it) { l -> joue += l } })
        val lecteur = ExoPlayer.Builder(app).build()
        // onCustomCommand needs a real session, built on its own player and released in finally.
        val session = MediaSession.Builder(app, lecteur).setId("test-listes").build()
        try {
            val xspf = Xspf.encoder(liste(Contexte.CHEZ_MOI, "Daft Punk" to "One More Time"))
            // The contract's rel is the one that the lists carry.
            assertTrue(xspf.contains("\"${Protocole.REL}contexte\""))
            val args = Bundle().apply { putString(Protocole.EXTRA_XSPF, xspf) }
            val action = SessionCommand(Protocole.COMMANDE_PROPOSER_LISTE, Bundle.EMPTY)
            // An unknown package without the contract permission is denied, and nothing is played.
            val etranger = MediaSession.ControllerInfo.createTestOnlyControllerInfo(
                "com.example.etranger", 0, 10_999, 0, 0, false, Bundle.EMPTY)
            assertEquals(SessionResult.RESULT_ERROR_PERMISSION_DENIED,
                commande.onCustomCommand(session, etranger, action, args).get().resultCode)
            assertTrue(joue.isEmpty())

            // Une appli qui a reçu la permission de proposer des listes, nommée par le contrat.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.example.amie"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.amie" }
                requestedPermissions = arrayOf(Protocole.PERMISSION_LISTES)
                requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            })
            val amie = MediaSession.ControllerInfo.createTestOnlyControllerInfo(
                "com.example.amie", 0, 10_998, 0, 0, false, Bundle.EMPTY)
            // The decision runs on Dispatchers.Default, so the result is awaited with a 10-second
            // limit.
            val resultat = commande.onCustomCommand(session, amie, action, args).get(10, TimeUnit.SECONDS)
            assertEquals(SessionResult.RESULT_SUCCESS, resultat.resultCode)
            assertTrue(resultat.extras.getBoolean(Protocole.EXTRA_ACCEPTEE))
            assertEquals(1, resultat.extras.getInt(Protocole.EXTRA_NOMBRE_TROUVES))
            // An accepted list carries no reason key.
            assertFalse(resultat.extras.containsKey(Protocole.EXTRA_MOTIF))
            assertEquals(listOf(1L), joue.single().ids)
            // Une liste invalide reçoit une réponse de refus, pas une erreur.
            val invalide = commande.onCustomCommand(session, amie, action, Bundle.EMPTY).get(10, TimeUnit.SECONDS)
            assertFalse(invalide.extras.getBoolean(Protocole.EXTRA_ACCEPTEE))
            assertEquals("liste_invalide", invalide.extras.getString(Protocole.EXTRA_MOTIF))
        } finally {
            session.release()
            lecteur.release()
        }
    }

    @Test
    fun unePlaylistDeRadioEstGardeeEtNotifiee() {
        // The permission is granted so that the playlist notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val xspf = Xspf.encoder(liste(Contexte.PLAYLIST_RADIO, "Justice" to "D.A.N.C.E.", "X" to "Pas ici", station = "radio-test"))
        assertEquals(Triple(1, null, 1), diffuser(xspf))
        // Une playlist de radio ne se joue pas : elle est gardée et notifiée.
        assertNull(shadowOf(app).nextStartedService)
        val depot = DepotPlaylistsRecues.de(app)
        val recue = depot.de("radio-test")!!
        assertEquals(listOf(3L), recue.fichiers)
        // The summary counts 1 found title out of 2 requested.
        assertEquals("1 titre sur 2 dans votre musique", recue.resume)
        val notif = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's content intent names the station in its PLAYLIST extra.
        val ouvrir = shadowOf(notif.contentIntent).savedIntent
        assertEquals("radio-test", ouvrir.getStringExtra("fr.talraria.acemymusic.PLAYLIST"))
        // Touchée, elle ouvre son détail : les titres en « artiste — titre », un trait entre « Écouter » et eux.
        Hote.brancherLectureService()
        // The activity is opened with that intent, as if the notification were tapped.
        Robolectric.buildActivity(MainActivity::class.java, ouvrir).setup().use {
            compose.onNodeWithText("X — Pas ici · pas dans votre musique").assertExists()
            val bouton = compose.onNodeWithText("▶ Écouter les 1").getUnclippedBoundsInRoot()
            val titre = compose.onNodeWithText("Justice — D.A.N.C.E.").getUnclippedBoundsInRoot()
            // The gap between the bottom of the Écouter button and the top of the first title must
            // exceed 8 dp.
            assertTrue(titre.top - bouton.bottom > 8.dp)
        }
        // Une nouvelle playlist de la même radio remplace la précédente, en tête.
        diffuser(Xspf.encoder(liste(Contexte.PLAYLIST_RADIO, "Air" to "Sexy Boy", station = "radio-test")))
        // The newer playlist for the same station is first in the list and is the only one kept
        // for that station.
        assertEquals(listOf(2L), depot.toutes.value.first().fichiers)
        assertEquals(1, depot.toutes.value.count { it.station == "radio-test" })
    }

    /** L'export d'acé webRadio tel que le fournisseur le donnerait : un manifeste et ses ressources. */
    private class ExportFictif(contenus: List<Triple<NatureRessource, String, String>>) : SourceExport {
        /**
         * Each resource is described by nature, name, byte size and lowercase hex SHA-256, plus
         * its non-blank line count when it is a table, and mapped to its bytes. For example,
         * "valides" holds 2 lines.
         */
        val octets = contenus.associate { (nature, nom, texte) ->
            val o = texte.toByteArray()
            val sha = MessageDigest.getInstance("SHA-256").digest(o).joinToString("") { "%02x".format(it) }
            RessourceExportee(nature, nom, o.size.toLong(), sha, if (nature == NatureRessource.TABLE) texte.lines().count { it.isNotBlank() }.toLong() else null) to o
        }
        /**
         * Counts resource opens and records each confirmed manifest hash, so re-running can be
         * checked.
         */
        var ouvertures = 0
        val confirmations = mutableListOf<String>()
        /**
         * The manifest lists every resource in declaration order, since associate keeps insertion
         * order.
         */
        override fun manifeste() = Manifeste(versionBase = 16, ressources = octets.keys.toList())
        /**
         * getValue throws for a resource the manifest does not list.
         */
        override fun ouvrir(ressource: RessourceExportee): InputStream { ouvertures++; return octets.getValue(ressource).inputStream() }
        override fun confirmer(sha256Manifeste: String) { confirmations += sha256Manifeste }
    }

    @Test
    fun laRepriseDeWebradioCopieLesTablesEtLesCles() {
        // An in-memory keystore is installed before any key is stored.
        KeystoreEnMemoire.installer()
        // Two NDJSON rows ordered by "le" (17, then 18); the first also carries an extra field,
        // "inconnue".
        val valides = Ndjson.ligne(mapOf("cle" to "air|sexy boy", "artiste" to "Air", "titre" to "Sexy Boy", "station" to "fip", "le" to 17L, "inconnue" to 1)) + "\n" +
            Ndjson.ligne(mapOf("cle" to "air|kelly", "artiste" to "Air", "titre" to "Kelly", "station" to "fip", "le" to 18L))
        val source = ExportFictif(listOf(
            Triple(NatureRessource.TABLE, "valides", valides),
            Triple(NatureRessource.TABLE, "table_absente", Ndjson.ligne(mapOf("a" to 1))),
            Triple(NatureRessource.FICHIER, "cles.json", """{"acoustid":"AbCd1234","discogs":"jeton-discogs"}"""),
        ))
        // The real local database is the import target and is closed in finally.
        val base = BaseLocale.ouvrir(app)
        try {
            // No keys are saved before the import.
            assertTrue(app.clesLocales.saisies.value.isEmpty())
            val migration = MigrationBibliotheque(app, { BaseCibleRoom(base.openHelper.writableDatabase) }, source)
            // The first run completes and returns true.
            assertTrue(migration.lancer())
            // La carte des clés les liste aussitôt.
            assertEquals(setOf(ServiceCle.ACOUSTID, ServiceCle.DISCOGS), app.clesLocales.saisies.value)
            // The table rows are copied in, read back in "le" order.
            base.openHelper.readableDatabase.query("SELECT titre FROM valides ORDER BY le").use { c ->
                val titres = buildList { while (c.moveToNext()) add(c.getString(0)) }
                assertEquals(listOf("Sexy Boy", "Kelly"), titres)
            }
            // The export is confirmed once, with the empreinte of its manifest.
            assertEquals(listOf(ImportBibliotheque.empreinte(source.manifeste())), source.confirmations)
            // Les clés reprises arrivent dans la saisie des clés.
            assertEquals("AbCd1234", ClesLocales(app).cle(ServiceCle.ACOUSTID))
            assertEquals("jeton-discogs", ClesLocales(app).cle(ServiceCle.DISCOGS))
            // Relancée, elle ne recopie ni ne reconfirme rien.
            MigrationBibliotheque(app, { BaseCibleRoom(base.openHelper.writableDatabase) }, source).lancer()
            // Still 3 opens (one per resource in the first run) and 1 confirmation: the second run
            // copies and confirms nothing.
            assertEquals(3, source.ouvertures)
            assertEquals(1, source.confirmations.size)
        } finally {
            base.close()
        }
    }

    @Test
    fun uneRessourceAbimeeArreteLaRepriseSansConfirmer() {
        // The manifest comes from ExportFictif for "{}", but ouvrir serves "{ }", whose size and
        // hash differ from what the manifest describes.
        val source = object : SourceExport by ExportFictif(listOf(Triple(NatureRessource.TABLE, "valides", "{}"))) {
            var confirmee = false
            override fun ouvrir(ressource: RessourceExportee) = "{ }".byteInputStream()
            override fun confirmer(sha256Manifeste: String) { confirmee = true }
        }
        var appliquee = false
        // The target factory records any call and throws, so the assertions show the check happens
        // before the database is touched.
        val migration = MigrationBibliotheque(app, { appliquee = true; error("pas de base") }, source)
        assertThrows(ImportCorrompu::class.java) { migration.lancer() }
        assertFalse(appliquee)
        assertFalse(source.confirmee)
        // Sans acé webRadio, le fournisseur d'export est absent.
        assertThrows(IOException::class.java) { SourceExportAndroid(app).manifeste() }
        // L'appli demande la permission d'export que nomme le contrat.
        val demandees = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        // The app's own manifest requests the export permission named by the contract.
        assertTrue(Protocole.PERMISSION_EXPORT in demandees)
    }
}
