/*
 * Stand-in for the WebRTC library (org.webrtc), whose native media engine can't load on this
 * JVM. It keeps the calls WebRtcAudio makes and the order of their callbacks: descriptions are
 * made per connection, a set local description reports one host ICE candidate, and a connection
 * with both descriptions set reports CONNECTED. No audio is carried.
 */
package org.webrtc

import android.content.Context
import java.util.UUID

class MediaConstraints

class MediaStream

class DataChannel

class RtpReceiver

class AudioSource {
    fun dispose() = Unit
}

class AudioTrack(val id: String) {
    var enabled = true
        private set

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    fun dispose() = Unit
}

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String)

class SessionDescription(val type: Type, val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm() = name.lowercase()

        companion object {
            fun fromCanonicalForm(canonical: String) = valueOf(canonical.uppercase())
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(reason: String)
    fun onSetFailure(reason: String)
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions(val context: Context, val internalTracer: Boolean) {
        class Builder(private val context: Context) {
            private var tracer = false
            fun setEnableInternalTracer(enable: Boolean) = apply { tracer = enable }
            fun createInitializationOptions() = InitializationOptions(context, tracer)
        }

        companion object {
            fun builder(context: Context) = Builder(context)
        }
    }

    class Builder {
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createPeerConnection(
        configuration: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? = PeerConnection(configuration, observer)

    companion object {
        private var initialized = false

        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        fun builder() = Builder()
    }
}

class PeerConnection(configuration: RTCConfiguration, private val events: Observer) {
    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(value: String) = apply { username = value }
            fun setPassword(value: String) = apply { password = value }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
    }

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>)
        fun onConnectionChange(state: PeerConnectionState) = Unit
    }

    private val session = UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE
    private val tracks = mutableListOf<Pair<AudioTrack, List<String>>>()
    private val candidates = mutableListOf<IceCandidate>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var disposed = false

    fun addTrack(track: AudioTrack, streamIds: List<String>) {
        tracks += track to streamIds
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        // The observer hears back synchronously, before createOffer returns; in WebRTC the SDP
        // observer callbacks arrive later on its signaling thread.
        if (!disposed) observer.onCreateSuccess(describe(SessionDescription.Type.OFFER))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        if (disposed) return
        if (remote?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("No remote offer to answer")
        else observer.onCreateSuccess(describe(SessionDescription.Type.ANSWER))
    }

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        if (disposed) return
        local = description
        observer.onSetSuccess()
        // WebRTC gathers candidates asynchronously after the local description is set and reports
        // gathering states along the way; this stub reports one loopback host candidate at once
        // and never calls onIceGatheringChange.
        events.onIceCandidate(
            IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${40_000 + session % 20_000} typ host")
        )
        reportConnected()
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        if (disposed) return
        remote = description
        observer.onSetSuccess()
        reportConnected()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (disposed || remote == null) return false
        candidates += candidate
        return true
    }

    fun dispose() {
        disposed = true
        tracks.clear()
    }

    private fun reportConnected() {
        // CONNECTED is reported as soon as both descriptions are set, with no CONNECTING state and
        // no onSignalingChange or onIceConnectionChange calls; in WebRTC it comes only after ICE
        // and DTLS succeed.
        if (local != null && remote != null) events.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    /** An SDP describing this connection's audio tracks, with the setup role of its type. */
    private fun describe(type: SessionDescription.Type): SessionDescription {
        val sdp = StringBuilder("v=0\r\no=- $session 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        tracks.forEachIndexed { index, (track, streams) ->
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:${session.toString(36).take(8)}\r\na=mid:$index\r\n")
                .append("a=setup:${if (type == SessionDescription.Type.OFFER) "actpass" else "active"}\r\n")
                .append("a=msid:${streams.firstOrNull() ?: "-"} ${track.id}\r\n")
                .append("a=${if (track.enabled) "sendrecv" else "recvonly"}\r\na=rtpmap:111 opus/48000/2\r\n")
        }
        return SessionDescription(type, sdp.toString())
    }
}
