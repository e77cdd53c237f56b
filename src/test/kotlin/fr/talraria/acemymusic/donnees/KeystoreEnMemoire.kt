/*
 * Registers an in-memory JCA provider under the name the app's keystore code asks for, mapping its
 * keystore and its AES key generator to the two nested classes. installer must run before that
 * code first requests them, and it empties the key map so no key survives from an earlier test.
 * Both classes share the object's map, so a key the generator makes under an alias is the one the
 * store then returns for that alias.
 */
package fr.talraria.acemymusic.donnees

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Robolectric n'offre pas l'Android Keystore : ce fournisseur « AndroidKeyStore » en mémoire (clés AES
 * par alias) laisse CoffreKeystore chiffrer et déchiffrer comme sur l'appareil.
 */
object KeystoreEnMemoire {
    /**
     * Keys by alias; JCA builds a new store or generator instance on each request, so the keys
     * live here rather than in those instances.
     */
    private val cles = ConcurrentHashMap<String, SecretKey>()

    fun installer() {
        cles.clear()
        // Removing first replaces a provider of that name left by an earlier call, since
        // addProvider ignores a second provider with the same name.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "Keystore en mémoire (tests)") {
            init {
                // JCA instantiates these classes by name, so they are nested classes with
                // no-argument constructors.
                put("KeyStore.AndroidKeyStore", Magasin::class.java.name)
                put("KeyGenerator.AES", Generateur::class.java.name)
            }
        })
    }

    class Magasin : KeyStoreSpi() {
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            cles[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = cles[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Only secret keys are held; the cast throws for any other kind of key.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            cles[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { cles.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(cles.keys.toList())
        override fun engineContainsAlias(alias: String) = cles.containsKey(alias)
        override fun engineSize() = cles.size
        override fun engineIsKeyEntry(alias: String) = cles.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Load and store do nothing, so KeyStore.load(null) succeeds and the map stays as it is.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generateur : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        /**
         * The app's parameters come as a KeyGenParameterSpec; only their alias is used, the key
         * size being fixed at generation.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Names SunJCE so the key comes from the JDK's AES generator rather than from this
         * provider's own, then stores it under the alias from the last init.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey().also { cles[alias] = it }
    }
}
