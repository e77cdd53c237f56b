package fr.talraria.acemymusic.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.SourceLecture
import fr.talraria.acemymusic.coeur.TitreAime
import fr.talraria.acemymusic.lecture.EtatLecture
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel des écrans : titres aimés, humeurs et messages éphémères.
 */
class RadiosViewModel(application: Application) : AndroidViewModel(application) {
    /** Accès au conteneur du domaine pour ses sous-systèmes. */
    private val app = application.getRadios()

    // Messages éphémères (snackbar) : titre aimé ajouté ou retiré, etc.
    data class MessageAnnulable(val texte: String, val annuler: () -> Unit)

    /**
     * tryEmit never suspends: with no collector, or when a collector's four extra slots are full,
     * the message is dropped.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages

    /** « Mes titres aimés ». */
    val aimes: StateFlow<List<TitreAime>> = app.aimes.liste

    // Variante « avec annulation » : le message porte une action d'annulation.
    private val _annulables = MutableSharedFlow<MessageAnnulable>(extraBufferCapacity = 4)
    /**
     * Same delivery rule as messages: no replay, so an undo offered while nothing collects is
     * lost.
     */
    val annulables: SharedFlow<MessageAnnulable> = _annulables

    /** Ajoute le titre lu (avec la pochette affichée si disponible) ou le retire s'il y est déjà (♥). */
    fun basculerAime(artiste: String, titre: String, source: SourceLecture, jaquette: String?) {
        // basculer returns true when the title was added and false when it was removed; the
        // timestamp is in seconds.
        val ajoute = app.aimes.basculer(
            TitreAime(artiste, titre, source.id, source.nom, System.currentTimeMillis() / 1000, jaquette)
        )
        _messages.tryEmit(if (ajoute) "Ajouté à « Mes titres aimés »." else "Retiré de « Mes titres aimés ».")
    }

    fun retirerAime(cle: String) { app.aimes.retirer(cle) }

    /** Lie un titre aimé à une vidéo YouTube, ou retire le lien si [videoId] est nul. */
    fun lierYouTube(cle: String, videoId: String?) {
        app.aimes.lier(cle, videoId)
        _messages.tryEmit(if (videoId != null) "Lien du morceau enregistré." else "Lien retiré : la recherche sera utilisée.")
    }

    /** Émet un message accompagné d'une action « Annuler ». */
    fun messageAnnulable(texte: String, annuler: () -> Unit) {
        // tryEmit's result is ignored, so a dropped message also drops its undo action.
        _annulables.tryEmit(MessageAnnulable(texte, annuler))
    }

    /**
     * Enregistre « pas pour cette humeur » sur le titre en lecture : exclu de l'humeur en cours.
     * Faux s'il n'y a pas d'humeur en cours.
     */
    fun pasPourCetteHumeur(artiste: String, titre: String): Boolean {
        // With no current mood, nothing is recorded and the method returns false before reaching
        // humeurs.
        val humeur = EtatLecture.humeur.value?.humeur ?: return false
        return app.humeurs.exclure(humeur, artiste, titre)
    }

    /** Émet un message éphémère (snackbar) dans la barre des écrans. */
    fun message(m: String) { _messages.tryEmit(m) }

    // Réglages de l'écran des paramètres, dans les préférences « reglages » comme les autres.
    private val prefs = application.getSharedPreferences("reglages", Context.MODE_PRIVATE)

    /** Un réglage vrai/faux : relu des préférences, tenu en état Compose pour que l'écran suive. */
    private inner class Reglage(private val cle: String, defaut: Boolean) : ReadWriteProperty<Any?, Boolean> {
        private var valeur by mutableStateOf(prefs.getBoolean(cle, defaut))
        override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = valeur
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            prefs.edit { putBoolean(cle, value) }
            valeur = value
        }
    }

    var autoDetectApp by Reglage("auto_detect_app", true)
    var autoProvisionApp by Reglage("auto_provision_app", false)
    var autoProvisionBusybox by Reglage("auto_provision_busybox", false)
    var sousTitresAuto by Reglage("sous_titres_auto", false)
    var sousTitresFrancais by Reglage("sous_titres_francais", true)
    var httpControlLan by Reglage("http_control_lan", false)

    /** Indice du moteur de lecture ; null tant qu'il n'a jamais été saisi. */
    private val _idxServiceEngine = MutableStateFlow(
        if (prefs.contains("idx_service_engine")) prefs.getInt("idx_service_engine", 0) else null
    )
    val idxServiceEngine: StateFlow<Int?> = _idxServiceEngine.asStateFlow()

    fun setIdxServiceEngine(i: Int) {
        prefs.edit { putInt("idx_service_engine", i) }
        _idxServiceEngine.value = i
    }

    /** Vide le cache de l'application (fichiers temporaires), puis relance le ramasse-miettes. */
    fun viderCache() {
        viewModelScope.launch(Dispatchers.IO) {
            getApplication<Application>().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
            System.gc()
            _messages.tryEmit("Cache vidé.")
        }
    }
}
