/*
 * Robolectric tests for linking the phone to the site account, for keys the user types, and for
 * queuing plays to ListenBrainz. Before each test, coffre installs an in-memory keystore and
 * starts the fake server, so DepotLiaison talks to the accounts of SiteCompteFactice. The stores
 * keep their data in the app's SharedPreferences files ("liaison-site-mymusic",
 * "cles-locales-mymusic", "cles-mymusic", "listenbrainz"). The tests write those files directly to
 * set up edge cases, then build fresh stores to check what is read back.
 */
package fr.talraria.acemymusic.compte

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.common.util.concurrent.Futures
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ListenBrainz
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.compte.DiagnosticReconnaissance
import fr.talraria.acemymusic.coeur.compte.EtatCleSite
import fr.talraria.acemymusic.coeur.compte.LiaisonSite
import fr.talraria.acemymusic.donnees.ClesLocales
import fr.talraria.acemymusic.donnees.DepotListenBrainz
import fr.talraria.acemymusic.donnees.KeystoreEnMemoire
import fr.talraria.acemymusic.donnees.ListenBrainzWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServeurFactice
import stubs.SiteCompteFactice
import java.util.UUID
import java.util.concurrent.Executors

/** Liaison au compte (job 52, contre le site de stubs/), clés des services (job 53) et envoi à ListenBrainz (job 54). */
@RunWith(RobolectricTestRunner::class)
class LiaisonTest {
    /**
     * The application itself, which also exposes the shared clesLocales and reglages the tests
     * change.
     */
    private val app = ApplicationProvider.getApplicationContext<RadiosApp>()

    /**
     * Runs before each test so that the encrypted key stores and the depot's network calls have a
     * keystore and a server to work against.
     */
    @Before
    fun coffre() {
        KeystoreEnMemoire.installer()
        ServeurFactice.demarrer()
    }

    @Test
    fun laLiaisonAuSiteRefuseRelieEtDelie() {
        // The depot reads the stored link when it is built.
        val depot = DepotLiaison(app)
        val compte = SiteCompteFactice.COMPTES.first()
        // Un mot de passe faux : le refus du site, rien n'est relié.
        assertEquals("Pseudo ou mot de passe incorrect.", runBlocking { depot.relier(compte.pseudo, "faux", "Pixel") })
        // EtatLiaison() is the unlinked state; a refused login must leave it untouched.
        assertEquals(EtatLiaison(), depot.etat.value)
        // diagnostic gives an action (here RELIER) while recognition lacks a key, and null once
        // nothing is missing.
        assertEquals(DiagnosticReconnaissance.Action.RELIER, depot.diagnostic()!!.action)
        // Les bons identifiants relient le téléphone et apportent la clé AcoustID du compte.
        assertEquals("Téléphone relié à votre compte. Clé AcoustID du compte reçue.",
            runBlocking { depot.relier(compte.pseudo, compte.motDePasse, "Pixel") })
        // A successful link sets both flags: linked and key received.
        assertTrue(depot.etat.value.liee && depot.etat.value.cleRecue)
        assertEquals(compte.cleAcoustid, depot.cleAcoustid())
        assertNull(depot.diagnostic())
        assertEquals("Téléphone délié de votre compte.", runBlocking { depot.delier() })
        assertEquals(EtatLiaison(), depot.etat.value)
        // Once unlinked, even a forced key request returns null.
        assertNull(runBlocking { depot.recupererCle(forcer = true) })
    }

    @Test
    fun laLiaisonGardeeEtLaCleDemandee() {
        // StockLiaison is the persistence behind DepotLiaison; writing here and then building a
        // depot shows the depot starts from stored data.
        val stock = StockLiaison(app)
        stock.lier("jeton-appareil", LiaisonSite.Appareil(12, "Pixel", setOf("acoustid")))
        assertEquals("jeton-appareil", stock.jeton())
        assertEquals(LiaisonSite.Appareil(12, "Pixel", setOf("acoustid")), stock.appareil())
        stock.noterCle("cle-acoustid-1")
        // Long.MAX_VALUE as the due time, so the recorded verdict never expires during the test.
        stock.noterDemande(EtatCleSite.AucuneDansLeCompte, Long.MAX_VALUE)
        val depot = DepotLiaison(app)
        assertTrue(depot.etat.value.liee && depot.etat.value.cleRecue)
        // Avant l'échéance, le dernier verdict sans appel.
        assertEquals(EtatCleSite.AucuneDansLeCompte, runBlocking { depot.recupererCle() })
        // Forcée, la demande part : un jeton que le site ne connaît pas est refusé, et la clé part avec.
        assertEquals(EtatCleSite.JetonRefuse, runBlocking { depot.recupererCle(forcer = true) })
        assertNull(depot.cleAcoustid())
        // Sans droit AcoustID, le site n'est pas interrogé et la clé part.
        stock.lier("jeton-2", LiaisonSite.Appareil(13, "Pixel", setOf("autre")))
        stock.noterCle("cle-acoustid-1")
        // A new depot reads the relinked device, whose rights lack "acoustid".
        assertEquals(EtatCleSite.DroitManquant, runBlocking { DepotLiaison(app).recupererCle(forcer = true) })
        assertNull(stock.cle())
        // Un jeton noté pour un autre site ne sert pas.
        app.getSharedPreferences("liaison-site-mymusic", Context.MODE_PRIVATE).edit().putString("site", "https://autre.example").commit()
        assertNull(stock.jeton())
        stock.oublier()
        assertNull(stock.appareil())
    }

    @Test
    fun lesClesSaisiesSontGardeesChiffreesEtReprises() {
        // Stores service keys typed by the user.
        val cles = ClesLocales(app)
        // Surrounding spaces are trimmed before storing.
        assertTrue(cles.changer(ServiceCle.DISCOGS, "  jeton-discogs-42 "))
        assertEquals("jeton-discogs-42", cles.cle(ServiceCle.DISCOGS))
        // The masked form shows four bullets and only the last four characters.
        assertEquals("••••s-42", cles.masquee(ServiceCle.DISCOGS))
        // The raw preference value must not contain the key in plain text.
        assertFalse(app.getSharedPreferences("cles-locales-mymusic", Context.MODE_PRIVATE).getString("discogs", "")!!.contains("discogs-42"))
        // Une saisie invalide ne remplace rien ; une saisie vide efface.
        assertFalse(cles.changer(ServiceCle.DISCOGS, "a b"))
        // saisies lists the services that currently have a key.
        assertEquals(setOf(ServiceCle.DISCOGS), cles.saisies.value)
        assertTrue(cles.changer(ServiceCle.DISCOGS, ""))
        assertEquals(emptySet<ServiceCle>(), cles.saisies.value)
        // Une clé de l'ancien stockage est reprise, sans écraser celle déjà saisie.
        cles.changer(ServiceCle.JAMENDO, "client-1234")
        // Writes keys into the older store file; a new ClesLocales takes them over and empties
        // that file, but keeps the Jamendo key already typed.
        app.getSharedPreferences("cles-mymusic", Context.MODE_PRIVATE).edit()
            .putString("jamendo", "ancien-9999").putString("acoustid", "Ab12Cd34").commit()
        val reprises = ClesLocales(app)
        assertEquals(setOf(ServiceCle.JAMENDO, ServiceCle.ACOUSTID), reprises.saisies.value)
        assertEquals("client-1234", reprises.cle(ServiceCle.JAMENDO))
        assertEquals("Ab12Cd34", reprises.cle(ServiceCle.ACOUSTID))
        assertTrue(app.getSharedPreferences("cles-mymusic", Context.MODE_PRIVATE).all.isEmpty())
        // La clé saisie suffit à la reconnaissance.
        app.clesLocales.changer(ServiceCle.ACOUSTID, "Ab12Cd34")
        assertNull(DepotLiaison(app).diagnostic())
    }

    /**
     * Builds the worker by hand, outside WorkManager, with a random id, no input, a factory that
     * creates nothing, and progress and foreground callbacks that return completed futures, so
     * doWork can be called directly.
     */
    private fun travail() = ListenBrainzWorker(
        app,
        WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            Executors.newSingleThreadExecutor(), Dispatchers.Default, WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
            object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null }, { _, _, _ -> Futures.immediateFuture(null) }, { _, _, _ -> Futures.immediateFuture(null) }),
    )

    @Test
    fun lesEcoutesAttendentLeurEnvoiAListenBrainz() {
        // Play and send times are in seconds.
        val maintenant = System.currentTimeMillis() / 1000
        // Un envoi vient d'avoir lieu : la file attend son tour (aucun appel au site).
        app.getSharedPreferences("listenbrainz", Context.MODE_PRIVATE).edit()
            .putString("file", ListenBrainz.FileEcoutes(dernierEnvoi = maintenant).serialiser()).commit()
        // The depot loads the queue from the "listenbrainz" preferences written just above.
        val depot = DepotListenBrainz(app)
        // The play is refused in turn while sending is off, while no token is set, and after only
        // 100 s of the 240 s track; the fourth call, at 200 s, is queued.
        depot.noter("Air", "Kelly", "Talkie Walkie", 240_000, maintenant, 200.0, false)
        assertEquals(0, depot.file.value.taille)
        app.reglages.changerListenBrainz(true)
        depot.noter("Air", "Kelly", "Talkie Walkie", 240_000, maintenant, 200.0, false)
        assertEquals(0, depot.file.value.taille)
        app.clesLocales.changer(ServiceCle.LISTENBRAINZ, "0b4d5ddc-1d1c-4c1c-9d3c-5f2c1f8f9a10")
        depot.noter("Air", "Kelly", "Talkie Walkie", 240_000, maintenant, 100.0, false)
        assertEquals(0, depot.file.value.taille)
        depot.noter("Air", "Kelly", "Talkie Walkie", 240_000, maintenant, 200.0, false)
        assertEquals(1, depot.file.value.taille)
        // The queue is persisted: a fresh depot reads the same content.
        assertEquals(depot.file.value, DepotListenBrainz(app).file.value)
        // A non-forced send right after dernierEnvoi sends nothing (0) and leaves the queue as it
        // was.
        assertEquals(0, runBlocking { depot.envoyer(force = false) })
        assertEquals(1, depot.file.value.taille)
        // Le réveil planifié est annulé dès que l'envoi est coupé.
        // Sous Robolectric, le fournisseur de démarrage ne crée pas WorkManager.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // Enqueues the unique work named TACHE.
        ListenBrainzWorker.planifier(app, true)
        val wm = WorkManager.getInstance(app)
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(ListenBrainzWorker.TACHE).get().single().state)
        app.reglages.changerListenBrainz(false)
        // With sending off, a run of the worker succeeds and cancels the scheduled unique work.
        assertTrue(runBlocking { travail().doWork() } is ListenableWorker.Result.Success)
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork(ListenBrainzWorker.TACHE).get().single().state)
    }
}
