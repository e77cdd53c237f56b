package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import fr.talraria.acemymusic.coeur.ConfigMaRadio
import fr.talraria.acemymusic.coeur.MaRadioDe
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stockage local des configurations Ma Radio (SharedPreferences JSON). La config
 * `id = "1"` existe toujours et ne peut pas être supprimée ; les autres sont des
 * instances supplémentaires.
 */
class StockMaRadios(context: Context) {
    private val p: SharedPreferences = context.getSharedPreferences("maradio", Context.MODE_PRIVATE)
    private val ancien: SharedPreferences = context.getSharedPreferences("reglages", Context.MODE_PRIVATE)
    private val ser: KSerializer<List<ConfigMaRadio>> = ListSerializer(ConfigMaRadio.serializer())
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Must stay below p, ancien, ser and json: lire() runs during construction and reads them.
     */
    private val _liste = MutableStateFlow(lire())
    val liste: StateFlow<List<ConfigMaRadio>> = _liste.asStateFlow()

    private fun lire(): List<ConfigMaRadio> {
        // Unreadable or incompatible stored JSON falls back to an empty list, so only config "1"
        // remains and the next write overwrites the stored data.
        val stockees = runCatching {
            json.decodeFromString(ser, p.getString("configs", null) ?: "[]")
        }.getOrDefault(emptyList())
        // La config "1" est recréée (avec l'ancien réglage de complétion) si absente
        val maRadio = stockees.firstOrNull { it.id == "1" }
            ?: ConfigMaRadio(
                completer = ancien.getBoolean("maradio_completer", true),
            )
        // Config "1" is always first; any further entries with id "1" are dropped.
        return listOf(maRadio) + stockees.filter { it.id != "1" }
    }

    /** Config de l'instance pour une station, ou null si aucune. */
    fun config(stationId: String): ConfigMaRadio? = _liste.value.find { it.stationId == stationId }

    /** Noms des radios par station (ConfigMaRadio.stationId → nom) : pour la bibliothèque. */
    fun noms(): Map<String, String> = _liste.value.associate { it.stationId to it.nom }

    fun enregistrer(c: ConfigMaRadio) {
        val l = _liste.value.toMutableList()
        val i = l.indexOfFirst { it.id == c.id }
        // Replacing in place keeps "1" first; unknown ids are appended.
        if (i >= 0) l[i] = c else l.add(c)
        ecrire(l)
    }

    /** Crée une nouvelle instance avec un id libre, tirée comme Mon mix de la musique du téléphone, et la renvoie. */
    fun nouvelle(nom: String): ConfigMaRadio {
        // Non-numeric ids are ignored. With ids "1" and "3" the new id is "4"; since "1" is always
        // present, the smallest result is "2".
        val id = (_liste.value.mapNotNull { it.id.toIntOrNull() }.maxOrNull() ?: 1).plus(1).toString()
        val c = ConfigMaRadio(id, nom)
        enregistrer(c)
        return c
    }

    /** Crée un mix de plus, nommé d'après son rang, et rend son id. */
    fun ajouter(): String = nouvelle("Mon mix ${_liste.value.size + 1}").id

    /** Copie [c] sous un id libre, « (copie) » ajouté à son nom, et rend la copie. */
    fun dupliquer(c: ConfigMaRadio): ConfigMaRadio =
        c.copy(id = nouvelle(c.nom).id, nom = "${c.nom} (copie)").also { enregistrer(it) }

    /** L'instance d'une station, créée à la volée si besoin. */
    fun pourStation(station: String, nomStation: String): ConfigMaRadio {
        val c = MaRadioDe.config(station, nomStation)
        return config(c.stationId) ?: c.also { enregistrer(it) }
    }

    fun supprimer(id: String) {
        if (id == "1") return // ta Ma Radio ne se supprime pas
        ecrire(_liste.value.filter { it.id != id })
    }

    private fun ecrire(l: List<ConfigMaRadio>) {
        // The write is applied asynchronously, but observers of liste see the new list at once.
        p.edit { putString("configs", json.encodeToString(ser, l)) }
        _liste.value = l
    }
}
