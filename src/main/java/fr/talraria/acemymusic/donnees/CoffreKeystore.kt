package fr.talraria.acemymusic.donnees

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Chiffrement réversible de valeurs via une clé AES-GCM conservée dans
 * l'Android Keystore.
 *
 * Format d'enveloppe : `base64(iv):base64(ct+tag)`.
 *
 * @param alias entrée du coffre dans l'Android Keystore (celui du consommateur).
 */
internal class CoffreKeystore(private val alias: String) {

    /** Clé AES-GCM du coffre : créée au premier usage. */
    private fun cleKeystore(): SecretKey {
        // load(null) is required before entries can be read from the Android Keystore.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

        // Reached only when no secret key exists under the alias. The generated key is kept in the
        // Keystore under that alias for later calls.
        val generateur =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generateur.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generateur.generateKey()
    }

    /** Chiffre [texte] : `base64(iv):base64(ct+tag)`. */
    fun chiffrer(texte: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher picks a fresh one on each call, read back from
        // cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, cleKeystore())
        val chiffre = cipher.doFinal(texte.toByteArray(Charsets.UTF_8))
        val b64 = Base64.getEncoder()
        return "${b64.encodeToString(cipher.iv)}:${b64.encodeToString(chiffre)}"
    }

    /** Déchiffre, ou null si l'entrée manque ou est illisible. */
    fun dechiffrer(valeur: String?): String? {
        if (valeur == null) return null
        return runCatching {
            // Without ':' there is only one part and the destructuring throws. That, bad Base64,
            // or a failed tag check (wrong key or altered text) all end in null.
            val parties = valeur.split(':', limit = 2).map { Base64.getDecoder().decode(it) }
            val (iv, chiffre) = parties
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128 is the GCM tag length in bits, matching the tag appended by chiffrer.
            cipher.init(Cipher.DECRYPT_MODE, cleKeystore(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(chiffre), Charsets.UTF_8)
        }.getOrNull()
    }
}
