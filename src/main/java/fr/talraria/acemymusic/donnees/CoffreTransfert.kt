package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences

/**
 * Mémorise le PC appairé dans un document `SharedPreferences` (hote, port,
 * empreinte, nom, appareil) et sa clé, chiffrée par [CoffreKeystore].
 */
class CoffreTransfert(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("transfert", Context.MODE_PRIVATE)

    /** Coffre Keystore (alias dédié au transfert). */
    private val coffre = CoffreKeystore(ALIAS)

    fun pc(): PcAppaire? {
        // Host and fingerprint are both required, and a missing one means no paired PC. A missing
        // port reads as 0, and a missing name or device becomes empty.
        val hote = preferences.getString("hote", null) ?: return null
        val empreinte = preferences.getString("empreinte", null) ?: return null
        return PcAppaire(
            hote = hote,
            port = preferences.getInt("port", 0),
            empreinte = empreinte,
            nom = preferences.getString("nom", null).orEmpty(),
            appareil = preferences.getString("appareil", null).orEmpty(),
        )
    }

    /**
     * null when no key is stored or it cannot be decrypted.
     */
    fun cle(): String? =
        coffre.dechiffrer(preferences.getString("cle", null))

    fun enregistrer(pc: PcAppaire, cle: String) {
        // All fields and the encrypted key go in one edit, which apply() writes asynchronously.
        preferences.edit()
            .putString("hote", pc.hote)
            .putInt("port", pc.port)
            .putString("empreinte", pc.empreinte)
            .putString("nom", pc.nom)
            .putString("appareil", pc.appareil)
            .putString("cle", coffre.chiffrer(cle))
            .apply()
    }

    fun oublier() {
        // Clears every entry of this file, but the Keystore key under ALIAS is kept.
        preferences.edit().clear().apply()
    }

    private companion object {
        /**
         * Alias dédié au transfert, distinct de celui des clés locales
         * (`cles-mymusic`).
         */
        const val ALIAS = "acewebradio-transfert"
    }
}
