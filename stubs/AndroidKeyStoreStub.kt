// Stands in for the device's AndroidKeyStore under Robolectric: an in-memory KeyStore and an AES
// KeyGenerator taking a KeyGenParameterSpec, enough for MasterKey/EncryptedSharedPreferences (Tink).
package co.ke.anewronics.remittancecollector.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"

    /** Adds the provider once per JVM (providers are JVM-wide, shared by all Robolectric sandboxes). */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StubProvider())
    }

    class StubProvider : Provider(NAME, "1.0", "In-memory AndroidKeyStore stand-in for tests") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }

        companion object {
            /** Keys by alias, shared by every KeyStore and KeyGenerator instance of this provider. */
            val keys = ConcurrentHashMap<String, SecretKey>()
        }
    }

    class Store : KeyStoreSpi() {
        private val keys get() = StubProvider.keys

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("Only secret keys are kept")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            keys[alias] = SecretKeySpec(key, "AES")
        }
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        // No certificates: only secret keys live here.
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        /**
         * The spec is android.security.keystore.KeyGenParameterSpec, possibly from another
         * sandbox's class loader, so it is read by reflection rather than by type.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            fun read(name: String): Any? = try {
                params!!.javaClass.getMethod(name).invoke(params)
            } catch (e: Exception) {
                throw InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec with $name()", e)
            }
            alias = read("getKeystoreAlias") as? String ?: throw InvalidAlgorithmParameterException("No keystore alias")
            bits = (read("getKeySize") as? Int)?.takeIf { it > 0 } ?: 256   // -1: not set
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[alias ?: throw IllegalStateException("KeyGenerator not initialised")] = key
            return key
        }

        private val keys get() = StubProvider.keys
    }
}
