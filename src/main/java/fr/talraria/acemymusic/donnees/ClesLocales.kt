package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences
import fr.talraria.acemymusic.coeur.CleLocale
import fr.talraria.acemymusic.coeur.ServiceCle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stockage local des clés des services, chiffrées au repos par [CoffreKeystore]
 * dans des `SharedPreferences`.
 *
 * Expose aussi le flux réactif des services dont une clé est enregistrée, qui
 * pilote les onglets de saisie.
 */
class ClesLocales(private val context: Context) {

    /** Coffre Keystore des clés ; alias = nom historique. */
    private val coffre = CoffreKeystore(ALIAS)

    private val gardees: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val migrees: SharedPreferences
        get() = context.getSharedPreferences(PREFS_MIGRATION, Context.MODE_PRIVATE)

    /**
     * Declared after coffre and gardees because presentes() reads them and may run migrations. If
     * they were declared later, they would still be null when this initialiser runs.
     */
    private val _saisies = MutableStateFlow(presentes())
    /** Services ayant une clé enregistrée, observables pour piloter les onglets de saisie. */
    val saisies: StateFlow<Set<ServiceCle>> = _saisies.asStateFlow()

    /** Clé en clair d'un service, ou null si absente ou illisible. Reprend d'abord une éventuelle migration. */
    fun cle(service: ServiceCle): String? {
        // Runs first so that a key still held in the old storage is moved before the lookup below.
        reprendreMigration(service)
        val chiffre = gardees.getString(service.code, null) ?: return null
        val claire = coffre.dechiffrer(chiffre) ?: return null
        // A key that decrypts but no longer passes CleLocale.valide is treated as absent.
        return claire.takeIf(CleLocale::valide)
    }

    /** Clé masquée pour un affichage en lecture seule, ou null si absente. */
    fun masquee(service: ServiceCle): String? = cle(service)?.let(CleLocale::masquer)

    /**
     * Saisit (après trim), écrit synchrone, puis notifie. `false` si la saisie
     * est non vide mais invalide (non retenue). Une saisie vide efface. La
     * notification n'a lieu qu'**après** l'écriture, pour qu'un recâblage de source
     * relise la nouvelle valeur.
     */
    fun changer(service: ServiceCle, cle: String): Boolean {
        val neuve = cle.trim()
        // Invalid non-empty input leaves both the stored key and the flow untouched.
        if (neuve.isNotEmpty() && !CleLocale.valide(neuve)) return false

        // commit() writes synchronously, so presentes() below already sees the new or removed
        // entry.
        gardees.edit().apply {
            if (neuve.isEmpty()) remove(service.code) else putString(service.code, coffre.chiffrer(neuve))
        }.commit()

        _saisies.value = presentes()
        return true
    }

    /** Relit les services ayant une clé, après des clés posées hors de [changer] (reprise d'acé webRadio). */
    fun relire() { _saisies.value = presentes() }

    /** Services ayant une clé enregistrée, après reprise des migrations. */
    private fun presentes(): Set<ServiceCle> {
        ServiceCle.entries.forEach(::reprendreMigration)
        return ServiceCle.entries.filter { gardees.contains(it.code) }.toSet()
    }

    /**
     * Migre au premier accès une éventuelle clé valide du stockage historique vers le
     * nouveau (seulement si absente, sans écraser), puis la purge de l'ancien.
     */
    private fun reprendreMigration(service: ServiceCle) {
        // A blank or invalid old value makes this return early, so it stays in the old storage and
        // is not purged.
        val ancien = migrees.getString(service.code, null)?.trim() ?: return
        val valeur = ancien.takeIf(CleLocale::valide) ?: return
        // An existing key in the new storage wins, and the old value is only discarded.
        if (!gardees.contains(service.code)) {
            gardees.edit().putString(service.code, coffre.chiffrer(valeur)).commit()
        }
        migrees.edit().remove(service.code).commit()
    }

    private companion object {
        /** Alias du coffre dans l'Android Keystore. */
        const val ALIAS = "cles-mymusic"
        /** Fichier du stockage chiffré des clés. */
        const val PREFS = "cles-locales-mymusic"
        /** Ancien stockage (migration au premier accès). */
        const val PREFS_MIGRATION = "cles-mymusic"
    }
}
