/*
 * Places one audio-only SIP call over TLS, with SRTP required, to the grant's token at the grant's
 * host, and turns call-state changes into short status strings. The constructor does all setup and
 * dials at once. If any step fails, it tears down the core and rethrows. The listener posts each
 * status to the main thread and drops it once the object is closed. Mute and speaker act on the
 * running core and call. Close stops everything, and it does so only once however often it is
 * called.
 */
package com.zalrovo.callbunny

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.security.KeyStore
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListener
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.MediaEncryption

/** A mandatory SRTP/TLS SIP call carrying audio to the callee's real telephone. */
class PstnAudio(
    context: Context,
    private val grant: SipGrant,
    private val report: (String) -> Unit,
) : CallMedia {
    /**
     * Status reports are posted here, so report runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val factory = Factory.instance()
    /**
     * The config keeps auth info from being stored and gives the core no storage backend.
     */
    private val core = factory.createCoreWithConfig(
        factory.createConfigFromString("[sip]\nstore_auth_info=0\n[storage]\nbackend=null\n"),
        context.applicationContext,
    )
    /**
     * Holds the call placed by init, and is cleared by close.
     */
    private var active: Call? = null
    /**
     * Set by close. Each posted report checks it when it runs, so any status queued before close
     * is dropped.
     */
    private var closed = false

    private val listener = object : CoreListenerStub() {
        override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
            // For example, OutgoingRinging maps to ringing and StreamsRunning to connected. Any
            // state not listed returns without a report.
            val status = when (state) {
                Call.State.OutgoingProgress,
                Call.State.OutgoingRinging,
                Call.State.OutgoingEarlyMedia -> "ringing"
                Call.State.StreamsRunning -> "connected"
                Call.State.Error -> "failed"
                Call.State.End -> "ended"
                else -> return
            }
            main.post { if (!closed) report(status) }
        }
    }

    /**
     * Any exception here, including a failed check or a null address, runs close on the partly
     * built core before rethrowing, so the caller never receives a half-open object.
     */
    init {
        try {
            core.verifyServerCertificates(true)
            core.verifyServerCn(true)
            // Server certificates are checked against the device's system CAs, which are supplied
            // as one PEM bundle.
            core.setRootCaData(systemCertificates())
            core.setAutoIterateEnabled(true)
            core.setMaxCalls(1)
            core.setUserAgent("CallBunny-Android", BuildConfig.VERSION_NAME)
            core.setMediaEncryption(MediaEncryption.SRTP)
            core.setMediaEncryptionMandatory(true)
            core.setSrtpCryptoSuites("AES_CM_128_HMAC_SHA1_80")
            core.setEchoCancellationEnabled(true)
            core.addListener(listener)
            check(core.start() == 0) { "Calling could not start." }

            val transports = core.transports
            // Zero turns UDP and TCP off, and -1 leaves TLS open on a port the library picks.
            transports.udpPort = 0
            transports.tcpPort = 0
            transports.tlsPort = -1
            core.transports = transports

            val route = factory.createAddress(
                "sip:${grant.host}:${grant.port};transport=tls",
            ) ?: error("Required value was null.")
            core.addAuthInfo(
                factory.createAuthInfo(
                    grant.username,
                    grant.authUsername,
                    grant.password,
                    null,
                    null,
                    grant.host,
                ),
            )
            // The account sends every request through the grant's TLS server as an outbound proxy
            // and never registers, so it exists only to carry this call.
            val account = core.createAccount(
                core.createAccountParams().apply {
                    identityAddress = factory.createAddress("sip:${grant.username}@${grant.host}")
                    serverAddress = route
                    setRoutesAddresses(arrayOf(route))
                    isOutboundProxyEnabled = true
                    isRegisterEnabled = false
                },
            )
            core.addAccount(account)
            core.defaultAccount = account

            // The grant's token is the SIP user part the server dials. The port and TLS transport
            // match the route.
            val recipient = factory.createAddress(
                "sip:${grant.token}@${grant.host}:${grant.port};transport=tls",
            ) ?: error("Required value was null.")
            // The call is audio only, and SRTP is set again on the call itself.
            val params = core.createCallParams(null) ?: error("Required value was null.")
            params.account = account
            params.isVideoEnabled = false
            params.isCameraEnabled = false
            params.mediaEncryption = MediaEncryption.SRTP
            val call = core.inviteAddressWithParams(recipient, params)
                ?: error("The phone call could not start.")
            active = call
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    override fun mute(value: Boolean) {
        // Muting turns the microphone off, and unmuting turns it back on.
        core.isMicEnabled = !value
    }

    override fun speaker(value: Boolean) {
        val wanted = if (value) {
            AudioDevice.Type.Speaker
        } else {
            AudioDevice.Type.Earpiece
        }
        // If no device of the wanted type exists, the output is left as it was.
        val device = core.audioDevices.firstOrNull { it.type == wanted } ?: return
        core.outputAudioDevice = device
        // Both the core default and the current call are switched, so the change reaches the call
        // already in progress.
        active?.outputAudioDevice = device
    }

    override fun close() {
        // Repeat calls return at once, so a close from a failed init and a later close from the
        // owner do nothing extra.
        if (closed) return
        closed = true
        // Removing the listener first stops new reports during teardown.
        core.removeListener(listener)
        // Each step is wrapped so that one failure does not skip the rest. Credentials are cleared
        // before the core stops.
        runCatching { active?.terminate() }
        active = null
        runCatching { core.clearAllAuthInfo() }
        runCatching { core.stop() }
    }

    companion object {
        /**
         * Builds one PEM text from the Android CA store. Entries whose alias lacks the system:
         * prefix are skipped.
         */
        private fun systemCertificates(): String {
            val pem = StringBuilder()
            val store = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
            val aliases = store.aliases()
            while (aliases.hasMoreElements()) {
                val alias = aliases.nextElement()
                if (!alias.startsWith("system:")) continue
                pem.append("-----BEGIN CERTIFICATE-----\n")
                // For example, a 1,300-byte DER certificate gives 1,736 Base64 characters, which
                // split into 27 lines of 64 characters and one line of 8.
                pem.append(
                    Base64.encodeToString(store.getCertificate(alias).encoded, Base64.NO_WRAP)
                        .chunked(64)
                        .joinToString("\n"),
                )
                pem.append("\n-----END CERTIFICATE-----\n")
            }
            // An empty bundle would leave nothing to verify the server against, so setup fails
            // instead.
            check(pem.isNotEmpty()) { "The system certificate store is unavailable." }
            return pem.toString()
        }
    }
}
