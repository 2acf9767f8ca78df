/*
 * Stand-in for Android's "AndroidCAStore" key store, which Robolectric lacks: a read-only store
 * listing this JVM's trusted CA certificates (its cacerts file) under "system:" aliases, as
 * Android lists its built-in roots. The host installs it before PstnAudio runs.
 */
package com.zalrovo.callbunny.stubs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidCAStore : Provider("AndroidCAStore", "1.0", "System CA certificates of this JVM") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidCAStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = Store()
        })
    }

    class Store : KeyStoreSpi() {
        private val certificates = linkedMapOf<String, Certificate>()

        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            val cacerts = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), null as CharArray?)
            for (alias in cacerts.aliases()) {
                // Only system roots are listed; Android's AndroidCAStore also lists user-installed
                // CA certificates under "user:" aliases.
                if (cacerts.isCertificateEntry(alias)) certificates["system:$alias"] = cacerts.getCertificate(alias)
            }
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(certificates.keys)
        override fun engineGetCertificate(alias: String): Certificate? = certificates[alias]
        override fun engineContainsAlias(alias: String) = alias in certificates
        override fun engineSize() = certificates.size
        override fun engineIsCertificateEntry(alias: String) = alias in certificates
        override fun engineIsKeyEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = certificates.entries.firstOrNull { it.value == cert }?.key
        override fun engineGetKey(alias: String, password: CharArray?): Key? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = readOnly()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = readOnly()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = readOnly()
        /**
         * Deleting throws here, whereas Android's store removes a user certificate or marks a
         * system one as disabled.
         */
        override fun engineDeleteEntry(alias: String) = readOnly()
        override fun engineStore(stream: OutputStream, password: CharArray?) = readOnly()

        private fun readOnly(): Nothing = throw UnsupportedOperationException("AndroidCAStore is read-only")
    }

    companion object {
        fun install() {
            if (Security.getProvider("AndroidCAStore") == null) Security.addProvider(AndroidCAStore())
        }
    }
}
