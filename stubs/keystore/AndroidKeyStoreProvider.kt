/*
 * Stand-in for the device's key store ("AndroidKeyStore"), which the JVM that runs the tests lacks.
 * A java.security Provider under that name whose KeyStore keeps its entries in one in-memory PKCS12
 * store, so that keys outlive each KeyStore.getInstance call as they do on a device. Key protection
 * parameters (KeyProtection) are the device's business and are not applied. A run installs it with
 * Security.addProvider(AndroidKeyStoreProvider()).
 */
package keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory device key store") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Spi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Spi()
        })
    }

    private class Spi : KeyStoreSpi() {
        private fun <T> locked(block: KeyStore.() -> T): T = synchronized(store) { store.block() }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = locked { getKey(alias, PASSWORD) }
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) =
            locked { setEntry(alias, entry, KeyStore.PasswordProtection(PASSWORD)) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            locked { setKeyEntry(alias, key, PASSWORD, chain) }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            locked { setKeyEntry(alias, key, chain) }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = locked { setCertificateEntry(alias, cert) }
        override fun engineDeleteEntry(alias: String) = locked { deleteEntry(alias) }
        override fun engineAliases(): Enumeration<String> = locked { Collections.enumeration(Collections.list(aliases())) }
        override fun engineContainsAlias(alias: String) = locked { containsAlias(alias) }
        override fun engineSize() = locked { size() }
        override fun engineIsKeyEntry(alias: String) = locked { isKeyEntry(alias) }
        override fun engineIsCertificateEntry(alias: String) = locked { isCertificateEntry(alias) }
        override fun engineGetCertificate(alias: String): Certificate? = locked { getCertificate(alias) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = locked { getCertificateChain(alias) }
        override fun engineGetCertificateAlias(cert: Certificate): String? = locked { getCertificateAlias(cert) }
        override fun engineGetCreationDate(alias: String): Date? = locked { getCreationDate(alias) }
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private companion object {
        val PASSWORD = "device".toCharArray()
        val store: KeyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    }
}
