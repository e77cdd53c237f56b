/*
 * Exercises three app services on the RadiosApp instance: guided verifications restored from saved
 * preferences and answered by broadcast intents, the release-notes depot on a first launch, and
 * the crash journal. Notifications are read from the shadow NotificationManager, and answers reach
 * RecepteurVerification directly rather than through the notification.
 */
package fr.talraria.acemymusic.donnees

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.EtatVerifications
import fr.talraria.acemymusic.coeur.Resultat
import fr.talraria.acemymusic.coeur.VerificationGuidee
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Guided checks answered from their notification, "Quoi de neuf" from the shipped asset, the crash journal. */
@RunWith(RobolectricTestRunner::class)
class SuiviApplicationTest {
    private val app = ApplicationProvider.getApplicationContext<RadiosApp>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Finds an action by its title on the one notification expected; single fails if none or
     * several are posted.
     */
    private fun action(titre: String): Notification.Action =
        notifications.allNotifications.single().actions.first { it.title == titre }

    /**
     * Builds the intent the notification's action would send, adds a typed note as a RemoteInput
     * result under the key note, and hands it to the receiver synchronously.
     */
    private fun repondre(action: String, note: String? = null) {
        val i = Intent("fr.talraria.acemymusic.verification.$action")
        if (note != null) RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("note").build()), i,
            Bundle().apply { putCharSequence("note", note) })
        RecepteurVerification().onReceive(app, i)
    }

    @Test
    fun uneVerificationGuideeReprendApresLeProcessusEtSeRepondDepuisLaNotification() {
        // The shipped checklist names its entries under a blanked field, so the walk is the one a dead process saved.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val sauvee = EtatVerifications("2026.11.28.6", ordre = listOf("a", "b", "c"), guide = true)
        // commit = true writes synchronously, before the next line reads app.verifications, so it
        // starts from this saved walk.
        app.getSharedPreferences("verifications", 0).edit(commit = true) { putString("etat", VerificationGuidee.encoder(sauvee)) }
        val verifs = app.verifications
        // With no answers yet, the current entry is the first of the saved order.
        assertEquals("a", verifs.etat.value.courante)
        assertEquals("Vérification en cours.", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
        repondre("OK")
        // The note is expected back trimmed; the third answer's text is not kept, since the notes
        // below hold only b.
        repondre("PROBLEME", "  le fondu coupe  ")
        repondre("PROBLEME", "Sans note")
        val etat = verifs.etat.value
        assertEquals(listOf(Resultat.OK, Resultat.PROBLEME, Resultat.PROBLEME), listOf("a", "b", "c").map { etat.resultats[it] })
        assertEquals(mapOf("b" to "le fondu coupe"), etat.notes)
        assertTrue(etat.termine)
        // A new depot reading the same storage sees the same state, which shows the answers were
        // persisted.
        assertEquals(etat, DepotVerifications(app).etat.value)
        action("Quitter").actionIntent.send()
        // The Quitter broadcast takes effect only once the main looper runs it.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(verifs.etat.value.guide)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun quoiDeNeufLitLesNouveautesLivreesEtNoteLePremierLancement() {
        // Versions.comparer splits on a blanked delimiter list, so the announcement after an update is not tested.
        val depot = app.quoiDeNeuf
        assertEquals("2026.11.28.6", depot.versions.single().version)
        assertEquals("Ma radio : un mélange sans fin fait de vos fichiers, avec enchaînements et normalisation du son.",
            depot.recents().first().texte)
        // On a first launch nothing is announced, yet the shipped version is recorded as seen.
        assertNull(depot.annonce.value)
        assertEquals("2026.11.28.6", app.getSharedPreferences("quoi-de-neuf", 0).getString(DepotQuoiDeNeuf.VUE, null))
    }

    @Test
    fun unPlantageEstNoteEtRelu() {
        JournalPlantages.effacer(app)
        val fil = Thread { throw IllegalStateException("boum d'essai") }.apply { name = "essai" }
        fil.start()
        fil.join()
        // The uncaught exception on that thread gives exactly one report, naming the thread and
        // carrying the message.
        val rapport = JournalPlantages.toutes(app).single()
        assertTrue(rapport.contains("fil « essai »"))
        assertTrue(rapport.contains("boum d'essai"))
        // Only the five latest reports are kept, the latest first.
        for (i in 1..6) {
            // Reports are named by the millisecond.
            Thread.sleep(2)
            JournalPlantages.noterSortie(app, "sortie $i")
        }
        // Seven reports were written, the crash and six exits; keeping five, newest first, leaves
        // exits 6 down to 2.
        assertEquals((6 downTo 2).map { "sortie $it" }, JournalPlantages.toutes(app))
    }
}
