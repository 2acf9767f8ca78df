/*
 * Stand-in for the linphone SDK (org.linphone.core), a native SIP and media stack that no
 * registry here serves. It keeps the settings PstnAudio makes and plays a call's states to the
 * listeners as a SIP server would when the callee's phone answers. No SIP or audio is carried.
 */
package org.linphone.core

import android.content.Context

class Config(val text: String)

class Address(val uri: String)

class AuthInfo(
    val username: String,
    val userid: String?,
    val password: String?,
    val ha1: String?,
    val realm: String?,
    val domain: String?,
)

class Transports(var udpPort: Int, var tcpPort: Int, var tlsPort: Int)

class AccountParams {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var isOutboundProxyEnabled = false
    var isRegisterEnabled = true
    var routes = emptyList<Address>()
        private set

    fun setRoutesAddresses(addresses: Array<Address>): Int {
        routes = addresses.toList()
        return 0
    }
}

class Account(val params: AccountParams)

class CallParams {
    var account: Account? = null
    var isVideoEnabled = true
    var isCameraEnabled = true
    var mediaEncryption = MediaEncryption.None
}

enum class MediaEncryption { None, SRTP, ZRTP, DTLS }

class AudioDevice(val type: Type) {
    enum class Type { Unknown, Microphone, Earpiece, Speaker, Bluetooth }
}

interface CoreListener {
    fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String)
}

open class CoreListenerStub : CoreListener {
    override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) = Unit
}

class Call(private val core: Core, val remoteAddress: Address, val params: CallParams) {
    enum class State {
        Idle, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected,
        StreamsRunning, Paused, Error, End, Released
    }

    var state = State.Idle
        private set
    var outputAudioDevice: AudioDevice? = null

    internal fun enter(next: State, message: String) {
        state = next
        core.tell(this, next, message)
    }

    fun terminate(): Int {
        if (state == State.End || state == State.Released) return -1
        // The call stops at End here; in linphone it goes on to Released once the call is freed,
        // and listeners hear that state too.
        enter(State.End, "Call terminated")
        core.ended(this)
        return 0
    }
}

class Core internal constructor(val config: Config, val context: Context) {
    private val settings = mutableMapOf<String, Any>()
    private val listeners = mutableListOf<CoreListener>()
    private val authInfo = mutableListOf<AuthInfo>()
    private val accounts = mutableListOf<Account>()
    private val calls = mutableListOf<Call>()
    private var started = false

    var transports = Transports(5060, 5060, 5061)
    var defaultAccount: Account? = null
    var isMicEnabled = true
    val audioDevices = arrayOf(AudioDevice(AudioDevice.Type.Earpiece), AudioDevice(AudioDevice.Type.Speaker))
    var outputAudioDevice: AudioDevice? = audioDevices.first()

    fun verifyServerCertificates(enable: Boolean) { settings["verify_server_certs"] = enable }
    fun verifyServerCn(enable: Boolean) { settings["verify_server_cn"] = enable }
    fun setRootCaData(data: String) { settings["root_ca"] = data }
    fun setAutoIterateEnabled(enable: Boolean) { settings["auto_iterate"] = enable }
    fun setMaxCalls(max: Int) { settings["max_calls"] = max }
    fun setUserAgent(name: String, version: String) { settings["user_agent"] = "$name/$version" }
    fun setMediaEncryption(encryption: MediaEncryption) { settings["media_encryption"] = encryption }
    fun setMediaEncryptionMandatory(mandatory: Boolean) { settings["media_encryption_mandatory"] = mandatory }
    fun setSrtpCryptoSuites(suites: String) { settings["srtp_crypto_suites"] = suites }
    fun setEchoCancellationEnabled(enable: Boolean) { settings["echo_cancellation"] = enable }

    fun addListener(listener: CoreListener) { listeners += listener }
    fun removeListener(listener: CoreListener) { listeners -= listener }

    fun start(): Int {
        started = true
        return 0
    }

    /** Ends every call and leaves the core stopped. */
    fun stop() {
        calls.toList().forEach { it.terminate() }
        started = false
    }

    fun addAuthInfo(info: AuthInfo) { authInfo += info }
    fun clearAllAuthInfo() = authInfo.clear()

    fun createAccountParams() = AccountParams()
    fun createAccount(params: AccountParams) = Account(params)
    fun addAccount(account: Account): Int {
        accounts += account
        return 0
    }

    fun createCallParams(call: Call?): CallParams? = if (started) CallParams() else null

    /** A started core below its call limit places the call, which the callee then answers. */
    fun inviteAddressWithParams(address: Address, params: CallParams): Call? {
        // Unlike linphone, which sends states later through the core's iteration and passes
        // through OutgoingInit and Connected, this stub reports OutgoingProgress, OutgoingRinging
        // and StreamsRunning to listeners synchronously, before the call is returned.
        if (!started || calls.size >= settings["max_calls"] as Int? ?: Int.MAX_VALUE) return null
        val call = Call(this, address, params)
        calls += call
        call.enter(Call.State.OutgoingProgress, "Call in progress")
        call.enter(Call.State.OutgoingRinging, "Ringing")
        call.enter(Call.State.StreamsRunning, "Streams running")
        return call
    }

    internal fun tell(call: Call, state: Call.State, message: String) {
        listeners.toList().forEach { it.onCallStateChanged(this, call, state, message) }
    }

    internal fun ended(call: Call) { calls -= call }
}

class Factory private constructor() {
    fun createConfigFromString(text: String) = Config(text)

    fun createCoreWithConfig(config: Config, context: Context) = Core(config, context)

    /** Null unless the text is a sip: or sips: address. */
    fun createAddress(address: String): Address? =
        address.takeIf { it.startsWith("sip:") || it.startsWith("sips:") }?.let(::Address)

    fun createAuthInfo(
        username: String,
        userid: String?,
        password: String?,
        ha1: String?,
        realm: String?,
        domain: String?,
    ) = AuthInfo(username, userid, password, ha1, realm, domain)

    companion object {
        private val factory = Factory()

        fun instance() = factory
    }
}
