@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package fr.talraria.acemymusic.lecture

import android.content.ComponentName
import android.os.Looper
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.Hote
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.humeur.Humeur
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Future

/** Ce que les tests de lecture partagent : la bibliothèque publiée, le service branché, l'attente. */
object BancLecture {
    val app: RadiosApp get() = ApplicationProvider.getApplicationContext()

    /** Six morceaux de deux artistes, publiés comme l'index les publie, musique autorisée. */
    val morceaux = (1L..6L).map {
        Morceau(it, if (it <= 3) "Alpha" else "Beta", "Titre $it", album = "Album ${(it + 2) / 3}", dureeMs = 200_000)
    }

    fun brancher(bibliotheque: List<Morceau> = morceaux): LectureService {
        shadowOf(app).grantPermissions(app.musique.permission)
        runBlocking { app.locaux.pret() }
        app.musique.publier(bibliotheque)
        // Une humeur « tout » pour la session : Mon mix suit toujours une humeur.
        app.humeurs.definirTemporaire(Humeur("tout", "Tout"))
        EtatLecture.erreur.value = null
        EtatLecture.titre.value = null
        return Hote.brancherLectureService().also { service = it }
    }

    private var service: LectureService? = null

    /** Le service se détruit en fin de test : sa session libère son identifiant. */
    fun fermer() {
        service?.onDestroy()
        service = null
    }

    fun navigateur(): MediaBrowser =
        attendre(MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, LectureService::class.java))).buildAsync())

    /** Fait tourner le fil principal jusqu'à ce que [fait] soit vrai (10 s au plus). */
    fun jusqua(fait: () -> Boolean): Boolean {
        val fin = System.currentTimeMillis() + 10_000
        while (!fait() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        return fait()
    }

    /** Laisse tourner le fil principal un court moment, pour constater que rien n'arrive. */
    fun patienter() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }

    fun <T> attendre(f: Future<T>): T {
        jusqua { f.isDone }
        return f.get()
    }

    fun file(svc: LectureService): List<String> =
        (0 until svc.player.mediaItemCount).map { svc.player.getMediaItemAt(it).mediaId }
}
