package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.BuildConfig
import fr.talraria.acemymusic.coeur.ListenBrainz
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.reseau.Http
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Les écoutes de Ma radio à envoyer à ListenBrainz : la file, gardée dans les
 * préférences, et son envoi par lots avec le jeton saisi. Rien n'est gardé tant
 * que l'envoi est désactivé ou que le jeton manque.
 */
class DepotListenBrainz(private val contexte: Context) {

    private val prefs = contexte.getSharedPreferences("listenbrainz", Context.MODE_PRIVATE)
    private val _file = MutableStateFlow(ListenBrainz.FileEcoutes.charger(prefs.getString(FILE, null)))
    val file: StateFlow<ListenBrainz.FileEcoutes> = _file.asStateFlow()
    private val verrou = Mutex()

    private fun jeton(): String? =
        contexte.getRadios().clesLocales.cle(ServiceCle.LISTENBRAINZ)?.trim()?.takeIf { it.isNotEmpty() }

    /** Met l'écoute en file si elle compte ([ListenBrainz.compte]) ; [le] en secondes. */
    fun noter(artiste: String, titre: String, album: String, dureeMs: Long, le: Long, ecouteS: Double, entier: Boolean) {
        if (!contexte.getRadios().reglages.listenBrainz.value || jeton() == null) return
        if (!ListenBrainz.compte(ecouteS, dureeMs, entier)) return
        changer { it.ajouter(ListenBrainz.Ecoute(artiste, titre, album, dureeMs, le)) }
    }

    /** Vide la file. */
    fun vider() = changer { ListenBrainz.FileEcoutes(dernierEnvoi = it.dernierEnvoi) }

    /**
     * Envoie la file par lots, si le délai entre deux envois est écoulé ou si
     * [force] ; s'arrête au premier lot remis à plus tard. Rend le nombre
     * d'écoutes envoyées.
     */
    suspend fun envoyer(force: Boolean): Int = verrou.withLock {
        val jeton = jeton() ?: return 0
        if (!force && !_file.value.aEnvoyer(maintenant())) return 0
        var envoyees = 0
        while (true) {
            val lot = _file.value.lot()
            if (lot.isEmpty()) break
            val reponse = Http.postJsonAvecEntetes(
                ListenBrainz.URL_ENVOI,
                ListenBrainz.corps(lot, BuildConfig.VERSION_NAME),
                mapOf("Authorization" to "Token $jeton"),
            )
            when (ListenBrainz.issue(reponse.code)) {
                ListenBrainz.Issue.ENVOYE -> envoyees += lot.size
                // Un lot refusé ne passerait pas mieux plus tard : il quitte la file.
                ListenBrainz.Issue.REJETE -> Unit
                ListenBrainz.Issue.PLUS_TARD -> break
            }
            changer { it.apresEnvoi(lot, maintenant()) }
        }
        envoyees
    }

    /** Vérifie le jeton : le nom du compte s'il est valide, null s'il est refusé ou si le site ne répond pas. */
    suspend fun verifierJeton(): String? {
        val jeton = jeton() ?: return null
        val reponse = Http.getTiers(ListenBrainz.URL_JETON, mapOf("Authorization" to "Token $jeton"))
        if (!reponse.ok) return null
        val json = runCatching { Json.parseToJsonElement(reponse.corps) as JsonObject }.getOrNull() ?: return null
        if ((json["valid"] as? JsonPrimitive)?.booleanOrNull != true) return null
        return (json["user_name"] as? JsonPrimitive)?.content.orEmpty()
    }

    @Synchronized
    private fun changer(f: (ListenBrainz.FileEcoutes) -> ListenBrainz.FileEcoutes) {
        _file.update(f)
        prefs.edit().putString(FILE, _file.value.serialiser()).apply()
    }

    private fun maintenant(): Long = System.currentTimeMillis() / 1000

    private companion object {
        const val FILE = "file"
    }
}
