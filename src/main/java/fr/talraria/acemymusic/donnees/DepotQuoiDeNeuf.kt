package fr.talraria.acemymusic.donnees

import android.content.Context
import androidx.core.content.edit
import fr.talraria.acemymusic.coeur.DecisionQuoiDeNeuf
import fr.talraria.acemymusic.coeur.PointNouveaute
import fr.talraria.acemymusic.coeur.QuoiDeNeuf
import fr.talraria.acemymusic.coeur.VersionNouveautes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Les nouveautés lues et la dernière version vue.
 *
 * **Lues dans les assets** (`nouveautes.json`). Si le fichier est absent ou
 * illisible, `QuoiDeNeuf.lire` reçoit `null`.
 *
 * La version vue vit dans `SharedPreferences`.
 */
class DepotQuoiDeNeuf(private val contexte: Context) {

    private val p = contexte.getSharedPreferences("quoi-de-neuf", Context.MODE_PRIVATE)

    /** Le suffixe `-debug` n'a pas de place ici. */
    val actuelle: String = "2026.11.28.6".removeSuffix("-debug")

    /**
     * Read once, on first use; init already triggers it. A missing asset passes null to the
     * parser.
     */
    val versions: List<VersionNouveautes> by lazy {
        val json = runCatching {
            contexte.assets.open("nouveautes.json").bufferedReader().use { it.readText() }
        }.getOrNull()
        QuoiDeNeuf.lire(json)
    }

    private val _annonce = MutableStateFlow<DecisionQuoiDeNeuf.Annoncer?>(null)
    val annonce = _annonce.asStateFlow()

    init {
        // Sans annonce à faire, on note la version actuelle comme vue.
        val d = QuoiDeNeuf.decider(versions, p.getString(VUE, null), actuelle)
        // Annoncer leaves the stored version alone until marquerVu, so the announcement comes back
        // on the next launch.
        when (d) {
            is DecisionQuoiDeNeuf.Annoncer -> _annonce.value = d
            // Writes only when the stored version differs, so ordinary launches cause no
            // preference write.
            DecisionQuoiDeNeuf.PremierLancement, DecisionQuoiDeNeuf.Rien ->
                if (p.getString(VUE, null) != actuelle) marquerVu()
        }
    }

    /** Note la version actuelle comme vue et retire l'annonce. */
    fun marquerVu() {
        // Saved before the announcement is cleared.
        p.edit { putString(VUE, actuelle) }
        _annonce.value = null
    }

    /** Les nouveautés récentes jusqu'à la version actuelle. */
    fun recents(): List<PointNouveaute> = QuoiDeNeuf.recents(versions, actuelle)

    /** Ce qu'il reste à vérifier pour la version actuelle. */
    fun aVerifier(): List<String> = QuoiDeNeuf.aVerifier(versions, actuelle)

    companion object {
        const val VUE = "vue"
    }
}
