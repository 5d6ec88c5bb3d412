// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name
// whose key store keeps its entries in memory, shared by every instance as on a device. Install it
// with Security.addProvider(AndroidKeyStoreProvider()).
package keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store") {

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", MemoryKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = MemoryKeyStore()
        })
    }

    class MemoryKeyStore : KeyStoreSpi() {
        private class Entry(val key: Key?, val chain: Array<Certificate>?, val certificate: Certificate?) {
            val created = Date()
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain
        override fun engineGetCertificate(alias: String): Certificate? =
            entries[alias]?.let { it.certificate ?: it.chain?.firstOrNull() }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            entries[alias] = Entry(key, chain, null)
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) {
            throw UnsupportedOperationException("encoded keys are not supported")
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            entries[alias] = Entry(null, null, cert)
        }

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries[alias]?.key != null
        override fun engineIsCertificateEntry(alias: String): Boolean = entries[alias]?.certificate != null
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key

        /**
         * Does nothing here, whereas the device's AndroidKeyStore throws
         * UnsupportedOperationException from store.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {
        }

        /**
         * Ignores any stream, whereas the device's AndroidKeyStore rejects a non-null stream with
         * IllegalArgumentException.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
        }

        private companion object {
            val entries = ConcurrentHashMap<String, Entry>()
        }
    }
}
