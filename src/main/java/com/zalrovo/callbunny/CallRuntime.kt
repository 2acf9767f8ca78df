/*
 * Runs one call at a time between the UI, the remote call API and the call's audio media, with all
 * state changed on the main thread. Blocking API requests run on a two-thread pool, and their
 * results are posted back to the main handler. There, a generation token check drops results that
 * belong to a call that has since been closed or replaced. A self-rescheduling poll finds a
 * ringing incoming call while idle; otherwise it refreshes the active call and, for an accepted
 * app call with media, fetches signaling messages past a cursor. close() resets everything,
 * restores audio and stops the foreground service, and listener is invoked after each visible
 * state change.
 */
package com.zalrovo.callbunny

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The context must be a CallBunnyApp, because polling casts it to read the bearer.
 */
class CallRuntime(
    private val context: Context,
    private val api: BunnyApi,
) {
    private val main = Handler(Looper.getMainLooper())
    private val work = Executors.newFixedThreadPool(2)
    /**
     * A single thread sends outgoing signaling messages one at a time, in the order the peer emits
     * them.
     */
    private val outgoingSignals = Executors.newSingleThreadExecutor()
    private val audio = context.getSystemService(AudioManager::class.java)
    private var media: CallMedia? = null
    private var ringing: Ringtone? = null
    private var ringback: ToneGenerator? = null
    /**
     * Holds the audio mode from before the first switch to communication mode, so close() can
     * restore it. Null means there is nothing to restore.
     */
    private var previousAudioMode: Int? = null
    /**
     * Set only when ActiveCallService was started from this device. consume() uses it to tell a
     * call answered here from one answered elsewhere.
     */
    private var microphoneService = false
    // Bumped on every new call and every close so late background results can be discarded.
    private var generation = 0
    /**
     * Together with pollInFlight, this keeps at most one poll pending or running.
     */
    private var scheduled = false
    private var pollInFlight = false
    private var creating = false
    private var pendingAnswer = false
    /**
     * Counts consecutive failed polls. It is reset on success, and the fourth failure in a row
     * during a call fails that call.
     */
    private var failedPolls = 0
    /**
     * Holds the highest signal id applied so far. api.signals is asked only for signals after it,
     * and close() resets it to 0.
     */
    private var signalCursor = 0L
    private var foreground = false
    private var iceServers = emptyList<IceServer>()

    var listener: (() -> Unit)? = null
    var record: CallRecord? = null
        private set
    var notice = ""
        private set
    var connected = false
        private set
    var muted = false
        private set
    var onSpeaker = false
        private set

    /**
     * Includes the window after dial() before the server returns a record.
     */
    val busy: Boolean get() = record != null || creating
    /**
     * Turns false once accept() sets pendingAnswer, so a hang-up during answering sends "end"
     * instead of "reject".
     */
    val incoming: Boolean
        get() = record?.let { it.incoming && it.status == "ringing" && !pendingAnswer } == true

    fun setForeground(visible: Boolean) {
        foreground = visible
        // Leaving the foreground drops an unanswered incoming call locally only; nothing is sent
        // to the server. Because the runtime is then no longer busy, polling stops.
        if (!visible && incoming) {
            stopRing()
            record = null
            notice = ""
        }
        if (visible) schedulePoll(0L)
    }

    fun setIceServers(servers: List<IceServer>) {
        iceServers = servers
    }

    fun dial(kind: String, phone: String) {
        if (busy) return
        creating = true
        notice = "Starting call"
        // Each token check below compares against this value, so a close() in the meantime marks
        // the response as stale.
        val token = ++generation
        if (!startMicrophoneService()) {
            close("Microphone access is needed to start the call.")
            return
        }
        notifyUi()
        work.execute {
            val started = runCatching { api.startCall(kind, phone) }
            main.post {
                // If the attempt was closed while the request ran, a call the server did create is
                // ended instead of being left open.
                if (generation != token || !creating) {
                    started.getOrNull()?.first?.let { abandon(it.id, "end") }
                    return@post
                }
                creating = false
                started.onSuccess { (call, bridge) ->
                    record = call
                    if (call.kind == "pstn") {
                        try {
                            // A missing bridge grant throws here and is handled like any other
                            // start failure, through failCall.
                            val grant = requireNotNull(bridge)
                            prepareAudio()
                            media = PstnAudio(context, grant) { state ->
                                observeMedia(call.id, state)
                            }
                            notice = "Calling"
                        } catch (_: Exception) {
                            failCall("The phone call could not start.")
                            return@post
                        }
                    } else {
                        notice = "Ringing"
                        // If the tone generator cannot be built, ringback stays null and
                        // playRingback returns at once without playing.
                        ringback = runCatching {
                            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 55)
                        }.getOrNull()
                        main.post(playRingback)
                    }
                    schedulePoll(0L)
                    notifyUi()
                }.onFailure { failure ->
                    close(failure.userMessage())
                }
            }
        }
    }

    fun accept() {
        val call = record ?: return
        if (!incoming) return
        pendingAnswer = true
        stopRing()
        notice = "Connecting"
        if (!startMicrophoneService()) {
            close("Microphone access is needed to answer.")
            return
        }
        notifyUi()
        // Accepting does not bump the generation, so the token only changes if close() runs before
        // the response arrives.
        val token = generation
        work.execute {
            val result = runCatching { api.acceptCall(call.id) }
            main.post {
                if (generation != token || record?.id != call.id) {
                    if (result.isSuccess) abandon(call.id, "end")
                    return@post
                }
                pendingAnswer = false
                result.onSuccess { updated ->
                    record = updated
                    preparePeer(updated)
                    schedulePoll(0L)
                    notifyUi()
                }.onFailure { failure ->
                    close(failure.userMessage())
                }
            }
        }
    }

    fun hangUp() {
        val call = record
        // Only an unanswered incoming call is rejected; every other call is ended. The request is
        // fire-and-forget.
        if (call != null) abandon(call.id, if (incoming) "reject" else "end")
        close("Call ended")
    }

    fun toggleMute() {
        if (media == null) return
        muted = !muted
        media?.mute(muted)
        notifyUi()
    }

    fun toggleSpeaker() {
        if (media == null) return
        onSpeaker = !onSpeaker
        val type = if (onSpeaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        // On Android 12 and later, audio is routed through a communication device. If no matching
        // device exists, routing falls back to the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val device = audio.availableCommunicationDevices.firstOrNull { it.type == type }
            if (device != null) audio.setCommunicationDevice(device)
            else audio.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = onSpeaker
        }
        media?.speaker(onSpeaker)
        notifyUi()
    }

    private fun startMicrophoneService(): Boolean {
        // startForegroundService can throw, for example when the app may not start a foreground
        // service at that moment; the caller then closes the call.
        return runCatching {
            context.startForegroundService(Intent(context, ActiveCallService::class.java))
            microphoneService = true
        }.isSuccess
    }

    fun foregroundError() {
        if (!busy) return
        failCall("Keep CallBunny open while starting this call.")
    }

    fun shouldKeepService(): Boolean = microphoneService && busy

    private fun prepareAudio() {
        if (previousAudioMode == null) previousAudioMode = audio.mode
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    private fun preparePeer(call: CallRecord) {
        // Creates at most one media object per call, and only once the record allows signaling.
        if (media != null || !call.canSignal) return
        try {
            prepareAudio()
            val peer = WebRtcAudio(
                context,
                iceServers,
                { kind, data ->
                    val token = generation
                    outgoingSignals.execute {
                        runCatching { api.sendSignal(call.id, kind, data) }
                            .onFailure {
                                main.post {
                                    if (generation == token && record?.id == call.id) {
                                        failCall("The connection was interrupted.")
                                    }
                                }
                            }
                    }
                },
                { state -> observeMedia(call.id, state) },
            )
            media = peer
            notice = "Connecting"
            // Only the caller creates an offer. The callee waits for the offer to arrive through
            // polled signals.
            if (!call.incoming) peer.offer()
        } catch (_: Exception) {
            failCall("Audio could not start.")
        }
    }

    private fun observeMedia(id: String, state: String) {
        // Ignores state reports from a media object that belonged to an earlier call.
        if (record?.id != id) return
        when (state) {
            "connected" -> {
                connected = true
                notice = "Connected"
            }
            "reconnecting" -> {
                connected = false
                notice = "Reconnecting"
            }
            "failed" -> {
                failCall("The call could not connect.")
                return
            }
            "ringing" -> notice = "Ringing"
            "ended" -> {
                abandon(id, "end")
                close("Call ended")
                return
            }
        }
        notifyUi()
    }

    // Plays a ringback burst and repeats it while the tone generator is alive.
    private val playRingback = object : Runnable {
        override fun run() {
            val tone = ringback ?: return
            // Plays 2 s of tone every 6 s, so the line is silent for 4 s between bursts. The loop
            // ends when startTone fails or stopRing removes the callback.
            if (tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, 2_000)) {
                main.postDelayed(this, 6_000)
            }
        }
    }

    private fun schedulePoll(delay: Long = 1_200L) {
        // Skips scheduling when a poll is already queued or running, or when the app is
        // backgrounded with no call. For example, an idle app in the background schedules nothing
        // until setForeground(true).
        if (scheduled || pollInFlight || (!foreground && !busy)) return
        if ((context as CallBunnyApp).bearer == null) return
        scheduled = true
        main.postDelayed({
            scheduled = false
            poll()
        }, delay)
    }

    private fun poll() {
        if (!foreground && !busy) return
        if ((context as CallBunnyApp).bearer == null) return
        // While a start or accept request is outstanding, this round is skipped and retried after
        // the default 1200 ms.
        if (creating || pendingAnswer) {
            schedulePoll()
            return
        }
        val token = generation
        val call = record
        val cursor = signalCursor
        // Signals are fetched only for an accepted app call whose media exists, so none are
        // consumed before a peer can take them.
        val readSignals = call?.let {
            it.kind == "app" && it.status == "accepted" && media != null
        } == true
        pollInFlight = true
        work.execute {
            val loaded = runCatching {
                if (call == null) {
                    val calls = api.calls(true)
                    Pair(calls.firstOrNull { it.incoming && it.status == "ringing" }, emptyList())
                } else {
                    val updated = api.call(call.id)
                    val signals =
                        if (readSignals && updated.available) api.signals(call.id, cursor)
                        else emptyList()
                    Pair(updated, signals)
                }
            }
            main.post {
                pollInFlight = false
                // Drops the result if the call changed, or the app became idle in the background.
                // It is also dropped if a start or accept began after the poll was sent, since
                // that result predates it.
                if (generation == token && (foreground || busy) && !creating && !pendingAnswer) {
                    loaded.onSuccess { (updated, signals) ->
                        failedPolls = 0
                        consume(call, updated, signals)
                    }.onFailure {
                        // Failures are counted only while a call exists; failed idle polls are
                        // ignored.
                        if (record != null && ++failedPolls >= 4) failCall("The connection was interrupted.")
                    }
                }
                // Always tries to reschedule; schedulePoll decides whether the loop continues.
                schedulePoll()
            }
        }
    }

    private fun consume(
        previous: CallRecord?,
        updated: CallRecord?,
        signals: List<JSONObject>,
    ) {
        if (updated == null) {
            return
        }
        // No previous record means this was an idle poll. An incoming call is adopted and rings
        // only while the app is visible.
        if (previous == null) {
            if (foreground) {
                record = updated
                notice = "Incoming call"
                runCatching {
                    ringing = RingtoneManager.getRingtone(
                        context,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    )
                    ringing?.play()
                }
                notifyUi()
            }
            return
        }
        // The record was replaced while the poll ran, so this result is stale.
        if (updated.id != record?.id) return
        record = updated
        if (!updated.available) {
            close(
                when (updated.status) {
                    "rejected" -> "Call declined"
                    "failed" -> "The call could not connect."
                    else -> "Call ended"
                },
            )
            return
        }
        if (updated.kind == "app" && updated.status == "accepted") {
            // An accepted app call that this device never started the microphone service for, or
            // cannot signal on, was taken by another device. It is closed locally without
            // notifying the server.
            if (!microphoneService || !updated.canSignal) {
                close(if (updated.incoming) "Answered on another device" else "Call opened on another device")
                return
            }
            stopRing()
            preparePeer(updated)
            for (signal in signals) {
                val id = signal.getLong("id")
                try {
                    media?.signal(signal.getString("kind"), signal.getJSONObject("data"))
                } catch (_: Exception) {
                    failCall("The call could not connect.")
                    return
                }
                // The cursor moves only after a signal is applied, and maxOf keeps it from ever
                // moving backwards.
                signalCursor = maxOf(signalCursor, id)
            }
        }
        // Applying signals alone does not refresh the UI; only a status change does.
        if (previous.status != updated.status) notifyUi()
    }

    private fun stopRing() {
        ringing?.stop()
        ringing = null
        // Removing the posted callback before releasing the generator stops the ringback repeat.
        main.removeCallbacks(playRingback)
        ringback?.release()
        ringback = null
    }

    private fun failCall(message: String) {
        val call = record
        if (call != null) abandon(call.id, "end")
        close(message)
    }

    private fun abandon(id: String, action: String) {
        work.execute {
            runCatching { api.finishCall(id, action) }
        }
    }

    fun close(message: String = "") {
        // Bumping the generation invalidates every background result still waiting to be posted.
        generation += 1
        creating = false
        pendingAnswer = false
        connected = false
        muted = false
        onSpeaker = false
        failedPolls = 0
        signalCursor = 0L
        record = null
        notice = message
        stopRing()
        media?.close()
        media = null
        // Audio is restored only if prepareAudio ran. Speaker routing is reset first, then the
        // saved mode is put back.
        previousAudioMode?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice()
            else @Suppress("DEPRECATION") audio.isSpeakerphoneOn = false
            audio.mode = it
        }
        previousAudioMode = null
        if (microphoneService) context.stopService(Intent(context, ActiveCallService::class.java))
        microphoneService = false
        notifyUi()
    }

    private fun notifyUi() {
        listener?.invoke()
    }
}

/**
 * An API or argument error shows its own message, or "Please try again." when that message is null
 * or blank. Any other throwable gets the generic connection message.
 */
fun Throwable.userMessage(): String {
    return when (this) {
        is ApiError -> message?.ifBlank { "Please try again." } ?: "Please try again."
        is IllegalArgumentException -> message?.ifBlank { "Please try again." } ?: "Please try again."
        else -> "CallBunny could not connect. Check your connection and try again."
    }
}
