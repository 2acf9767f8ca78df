/*
 * Runs one audio-only WebRTC peer connection for a call and carries its signalling through the
 * send callback. The calling side invokes offer(), which creates an offer, sets it as the local
 * description and only then sends it. The other side passes that message to signal(), which
 * applies it as the remote description and answers in the same way. ICE candidates travel both
 * ways as "ice" messages and are queued on the receiving side until a remote description is in
 * place. SDP and connection callbacks are moved onto the main looper, and outcomes surface through
 * report as "connected", "reconnecting" or "failed".
 */
package com.zalrovo.callbunny

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Call audio over WebRTC. Signalling messages go out via [send]; WebRTC callbacks are
 * posted back to the main looper.
 */
class WebRtcAudio(
    context: Context,
    iceServers: List<IceServer>,
    private val send: (type: String, payload: JSONObject) -> Unit,
    private val report: (state: String) -> Unit,
) : CallMedia {

    /**
     * Every observer callback is posted through this handler, so created, set and report callbacks
     * run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val context = context.applicationContext
    // A single WebRTC factory is shared across instances.
    private val factory: PeerConnectionFactory = factoryFor(this.context)
    /**
     * The source and track are created before the peer connection so the track can be attached at
     * the end of init.
     */
    private val source: AudioSource = factory.createAudioSource(MediaConstraints())
    private val track: AudioTrack = factory.createAudioTrack("callbunny_audio", source)
    private val connection: PeerConnection
    /**
     * Holds candidates that arrive before a remote description is set; it is drained in arrival
     * order and then cleared.
     */
    private val pendingIce = ArrayDeque<IceCandidate>()
    /**
     * Becomes true only inside the set-success callback of setRemoteDescription; after that,
     * incoming candidates are added directly.
     */
    private var descriptionSet = false
    // Set once a remote description starts being applied, so later offers or answers are ignored.
    private var settingDescription = false
    private var closed = false

    init {
        // Only servers whose every URL is a STUN or TURN URL are used.
        val servers = iceServers.filter { server ->
            server.urls.isNotEmpty() && server.urls.all {
                it.startsWith("stun:") || it.startsWith("stuns:") ||
                    it.startsWith("turn:") || it.startsWith("turns:")
            }
        }.map { server ->
            PeerConnection.IceServer.builder(server.urls)
                .setUsername(server.username)
                .setPassword(server.credential)
                .createIceServer()
        }
        // Unified Plan is the semantics under which addTrack, used below, attaches the local
        // track.
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // Only the ICE candidate and connection state callbacks do work; every other observer
        // method is deliberately empty.
        val peer = factory.createPeerConnection(config, object : PeerConnection.Observer {
            // A null sdpMid is sent as an empty string, and signal turns a blank sdpMid back into
            // null on the receiving side.
            override fun onIceCandidate(candidate: IceCandidate) = onMain {
                send("ice", json(
                    "sdpMid" to (candidate.sdpMid ?: ""),
                    "sdpMLineIndex" to candidate.sdpMLineIndex,
                    "candidate" to candidate.sdp,
                ))
            }
            // NEW, CONNECTING and CLOSED produce no report; DISCONNECTED is reported as
            // "reconnecting" rather than as an end of the call.
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) =
                onMain {
                    when (state) {
                        PeerConnection.PeerConnectionState.CONNECTED -> report("connected")
                        PeerConnection.PeerConnectionState.FAILED -> report("failed")
                        PeerConnection.PeerConnectionState.DISCONNECTED -> report("reconnecting")
                        else -> Unit
                    }
                }
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(channel: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
        })
        // The track and source are disposed here because a throwing constructor returns no object,
        // so close() could never release them.
        if (peer == null) {
            track.dispose()
            source.dispose()
            throw IllegalStateException("Audio could not start.")
        }
        connection = peer
        // The track joins the stream id "callbunny_voice", so it is part of every offer or answer
        // this connection creates.
        connection.addTrack(track, listOf("callbunny_voice"))
    }

    /** Creates an offer and sends it once it is set as the local description. */
    fun offer() {
        // The created callback chains into sendDescription, so nothing is sent until the local
        // description has been applied successfully.
        connection.createOffer(SessionOp(created = ::sendDescription), MediaConstraints())
    }

    /**
     * canonicalForm yields "offer" or "answer", which are the kinds signal() accepts on the other
     * side, with the SDP text under "sdp".
     */
    private fun sendDescription(description: SessionDescription) {
        connection.setLocalDescription(
            SessionOp(set = { send(description.type.canonicalForm(), json("sdp" to description.description)) }),
            description
        )
    }

    /**
     * Messages arriving after close() are ignored; a missing sdpMLineIndex, candidate or sdp makes
     * the org.json getters throw JSONException out of this method.
     */
    override fun signal(kind: String, data: JSONObject) {
        if (closed) return
        when (kind) {
            "ice" -> {
                // optString returns an empty string for a missing sdpMid, and takeIf maps that to
                // null.
                val candidate = IceCandidate(
                    data.optString("sdpMid").takeIf(String::isNotBlank),
                    data.getInt("sdpMLineIndex"),
                    data.getString("candidate"),
                )
                // Once the queue holds 128 candidates, each further early candidate is silently
                // dropped.
                if (descriptionSet) connection.addIceCandidate(candidate)
                // Early candidates are queued, up to a limit, until the remote description is set.
                else if (pendingIce.size < 128) pendingIce.addLast(candidate)
            }
            "offer", "answer" -> {
                // Only the first offer or answer is applied; any later one returns here.
                if (descriptionSet || settingDescription) return
                settingDescription = true
                val description = SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(kind), data.getString("sdp")
                )
                // The offerer receives an answer and only drains the queue, while the answerer
                // also creates its answer, which sendDescription then sets and sends.
                connection.setRemoteDescription(SessionOp(set = {
                    descriptionSet = true
                    // Apply any early candidates in arrival order.
                    for (queued in pendingIce) connection.addIceCandidate(queued)
                    pendingIce.clear()
                    if (kind == "offer")
                        connection.createAnswer(SessionOp(created = ::sendDescription), MediaConstraints())
                }), description)
            }
        }
    }

    // The observer's WebRTC callbacks are posted to the main looper to keep threading simple.
    // onMain therefore checks [closed] at execution time and drops stale work after close().
    private fun onMain(block: () -> Unit) {
        main.post { if (!closed) block() }
    }

    /**
     * Muting only disables the track, so it stays attached and nothing is renegotiated;
     * mute(false) enables it again.
     */
    override fun mute(value: Boolean) { track.setEnabled(!value) }

    // Audio routing is not handled by this class.
    override fun speaker(value: Boolean) {}

    /**
     * The connection is disposed before the track and source it uses, which is the reverse of
     * their creation order.
     */
    override fun close() {
        closed = true
        connection.dispose()
        track.dispose()
        source.dispose()
    }

    /** Adapter for WebRTC's SDP callbacks; results are handled on the main looper. */
    private inner class SessionOp(
        val created: (SessionDescription) -> Unit = {},
        val set: () -> Unit = {},
    ) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = onMain { created(description) }
        override fun onSetSuccess() = onMain(set)
        // Any failure to create or set a description is reported as "failed", and the reason
        // string is discarded.
        override fun onCreateFailure(reason: String) = onMain { report("failed") }
        override fun onSetFailure(reason: String) = onMain { report("failed") }
    }

    companion object {
        /**
         * This field caches the one factory shared by every instance.
         */
        private var instance: PeerConnectionFactory? = null

        /**
         * PeerConnectionFactory.initialize runs only on the first call; later calls return the
         * cached factory and ignore their context.
         */
        private fun factoryFor(context: Context): PeerConnectionFactory {
            instance?.let { return it }
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions()
            )
            return PeerConnectionFactory.builder()
                .createPeerConnectionFactory()
                .also { instance = it }
        }
    }
}
