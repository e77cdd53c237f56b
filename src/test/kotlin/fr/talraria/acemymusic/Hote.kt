package fr.talraria.acemymusic

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaLibraryService
import androidx.test.core.app.ApplicationProvider
import fr.talraria.acemymusic.lecture.LectureService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the host does for the app under Robolectric (the start and the tests share it). */
object Hote {
    /**
     * Robolectric hands bindService no service of its own: the app's LectureService is created here and its binder
     * handed to the MediaController that Telecommande binds.
     */
    fun brancherLectureService(): LectureService {
        // Media3 keeps sessions by id for the whole JVM: the previous test's session is let go first.
        derniere?.sessions?.forEach { it.release() }
        // lifecycle keeps one AndroidViewModelFactory, holding the first test's Application, for the whole JVM.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val app = ApplicationProvider.getApplicationContext<Application>()
        val service = Robolectric.buildService(LectureService::class.java).create().get()
        val binder = service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LectureService::class.java), binder)
        derniere = service
        return service
    }

    private var derniere: LectureService? = null
}
