/*
 * Checks a signed update feed, downloads and verifies a newer APK, and hands it to Android's
 * PackageInstaller, reporting progress to one observer as State values. Network, file and session
 * work runs on a single worker thread, and each result is posted back to the main looper, where
 * the performing and ready fields are updated. The performing flag keeps checkOffer and install
 * from overlapping. The installer session id and a random nonce are stored in preferences, so
 * installationResult can match a later status broadcast, and open or restartInstallation can
 * resume or abandon an unfinished session. A check must set ready before install can do anything.
 */
package com.zalrovo.callbunny

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

/**
 * Private constructor: callers obtain the shared instance through get.
 */
class CallBunnyUpdater private constructor(context: Context) {
    /**
     * CURRENT means no download is needed. READY means a verified archive is on disk. PERMISSION
     * waits for the install-unknown-apps grant. CONFIRM waits on a live installer session. RETRY
     * covers every failure.
     */
    enum class Phase {
        CHECKING,
        CURRENT,
        DOWNLOADING,
        VERIFYING,
        READY,
        PERMISSION,
        INSTALLING,
        CONFIRM,
        COMPLETE,
        RETRY
    }

    /**
     * percent is only filled in for DOWNLOADING, from 0 to 100.
     */
    data class State(
        val phase: Phase,
        val detail: String = "",
        val percent: Int = 0
    )

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("callbunny-update", Context.MODE_PRIVATE)
    /**
     * noBackupFilesDir keeps the downloaded APK out of Android backups.
     */
    private val directory = File(app.noBackupFilesDir, "update")
    private val archive = File(directory, "release.apk")
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so downloads, verification and session writes never run at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Only one observer is held; a second observe call replaces the first.
     */
    private var listener: ((State) -> Unit)? = null
    /**
     * The offer whose archive last passed verification; install needs it to be non-null.
     */
    private var ready: CallBunnyUpdateFeed.Offer? = null
    /**
     * The installer's confirmation intent, held until the UI launches it.
     */
    private var confirmation: Intent? = null
    private var performing = false
    /**
     * Sticky: once set, nothing shown here sets it back to false.
     */
    private var serviceRequiresUpdate = false
    private var state = State(Phase.CHECKING)

    /**
     * Replays the current state at once, so a new observer does not wait for the next change.
     */
    fun observe(next: (State) -> Unit) {
        listener = next
        next(state)
    }

    /**
     * Clears only when the same instance is passed, so a stale removal cannot drop a newer
     * observer.
     */
    fun removeObserver(old: (State) -> Unit) {
        if (listener == old) listener = null
    }

    /**
     * Stores the state so observe can replay it, then notifies.
     */
    private fun show(next: State) {
        state = next
        listener?.invoke(next)
    }

    /**
     * A negative stored id means no session, so a fresh check runs. If PackageInstaller still
     * knows the session, the user is sent to CONFIRM without a check. If the session is gone, the
     * stale id and nonce are cleared before checking again.
     */
    fun open(requiredByService: Boolean) {
        serviceRequiresUpdate = serviceRequiresUpdate || requiredByService
        if (performing) return
        val sessionId = prefs.getInt(SESSION, -1)
        when {
            sessionId < 0 -> {
                clearSession()
                checkOffer()
            }
            installer.getSessionInfo(sessionId) != null ->
                show(State(Phase.CONFIRM, "Finish the update in Android, or restart the installation here."))
            else -> {
                clearSession()
                checkOffer()
            }
        }
    }

    fun checkOffer() {
        if (performing) return
        performing = true
        ready = null
        show(State(Phase.CHECKING))
        // A snapshot of the requirement at start, compared afterwards to detect an open(true) that
        // arrived while the check ran.
        val required = serviceRequiresUpdate
        worker.execute {
            val result: Pair<CallBunnyUpdateFeed.Offer?, State> = try {
                // The feed is only fetched when the running package name equals PACKAGE; otherwise
                // there is no offer.
                val cached = if (app.packageName == PACKAGE) loadOffer() else null
                val minimum = prefs.getInt(KNOWN_MINIMUM, 1)
                // Nothing is downloaded while this build's version code satisfies both the stored
                // minimum and the latest offer.
                if (!required && minimum <= BuildConfig.VERSION_CODE &&
                    cached?.requiresUpdate(BuildConfig.VERSION_CODE) != true
                ) {
                    archive.delete()
                    null to State(Phase.CURRENT)
                } else if (cached != null && cached.versionCode > BuildConfig.VERSION_CODE && cached.expiresAt > now()) {
                    prepareArchive(cached)
                    cached to State(Phase.READY)
                } else {
                    // An update is required but no usable offer exists, so nothing can be
                    // downloaded.
                    null to State(
                        Phase.RETRY,
                        "An update is required. Connect to the internet to check for a verified download."
                    )
                }
            } catch (e: Exception) {
                // Reached when prepareArchive throws, for example on a failed check, a lack of
                // space or an I/O error.
                null to State(
                    Phase.RETRY,
                    "The update could not be downloaded or verified. Check your connection and free space, then try again."
                )
            }
            main.post {
                performing = false
                ready = result.first
                // Example: a check started with required false returns CURRENT, but open(true)
                // came in meanwhile. The check is run again with the requirement instead of
                // showing CURRENT.
                if (!required && serviceRequiresUpdate && result.second.phase == Phase.CURRENT) {
                    checkOffer()
                } else {
                    show(result.second)
                }
            }
        }
    }

    /**
     * Reuses release.apk if it still verifies. Otherwise it downloads to a partial file, verifies
     * that file and moves it into place, so release.apk only ever appears after passing
     * verifyArchive.
     */
    private fun prepareArchive(offer: CallBunnyUpdateFeed.Offer) {
        if (archive.isFile &&
            runCatching {
                main.post { show(State(Phase.VERIFYING, "Checking the downloaded update…")) }
                verifyArchive(archive, offer); true
            }.getOrDefault(false)
        ) {
            return
        }
        main.post { show(State(Phase.DOWNLOADING, "Downloading CallBunny ${offer.versionName}…")) }
        archive.delete()
        check(directory.isDirectory || directory.mkdirs())
        // Needs twice the APK size plus 8 MiB. Example: 30,000,000 bytes needs 60,000,000 +
        // 8,388,608 = 68,388,608 bytes free.
        check(directory.usableSpace >= offer.apkBytes * 2 + 8L * 1024 * 1024)
        val partial = File(directory, "release.part.apk")
        try {
            val downloadDeadline = SystemClock.elapsedRealtime() + MAX_DOWNLOAD_MILLIS
            fetch(offer.apkUrl, 20_000, offer.apkBytes) { apk ->
                check(apk.contentLengthLong == -1L || apk.contentLengthLong == offer.apkBytes)
                apk.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var copied = 0L
                        var lastPercent = -1
                        while (true) {
                            // The 20-second read timeout bounds each read, and this deadline
                            // bounds the whole transfer at 20 minutes.
                            check(SystemClock.elapsedRealtime() < downloadDeadline)
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            check(copied <= offer.apkBytes)
                            output.write(buffer, 0, read)
                            // Example: 15,000,000 of 30,000,000 bytes gives 50. A state is posted
                            // only when the integer changes, so at most 101 updates are sent.
                            val percent = (copied * 100 / offer.apkBytes).toInt()
                            if (lastPercent != percent) {
                                lastPercent = percent
                                main.post {
                                    show(State(
                                        Phase.DOWNLOADING,
                                        "Downloading CallBunny ${offer.versionName}…",
                                        percent
                                    ))
                                }
                            }
                        }
                        // A body that ends early is rejected here; an oversized one was stopped
                        // inside the loop.
                        check(copied == offer.apkBytes)
                        // Flushes to disk before the hash is read back and the file is renamed.
                        output.fd.sync()
                    }
                }
            }
            main.post { show(State(Phase.VERIFYING, "Checking the signed update…")) }
            verifyArchive(partial, offer)
            // The rename stays within one directory and replaces any stale archive in one step.
            Files.move(
                partial.toPath(), archive.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } finally {
            // After a successful move the partial file no longer exists, so this only removes
            // leftovers from failures.
            partial.delete()
        }
    }

    /**
     * Throws on the first mismatch. The size is checked first, then the SHA-256 of the whole file
     * against the offer, then the package metadata, then the signer.
     */
    private fun verifyArchive(file: File, offer: CallBunnyUpdateFeed.Offer) {
        check(file.length() == offer.apkBytes)
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        check(CallBunnyUpdateFeed.hex(digest.digest()) == offer.apkSha256)

        val packageManager = app.packageManager
        val archived = packageManager.getPackageArchiveInfo(
            file.path,
            PackageManager.GET_SIGNING_CERTIFICATES
        ) ?: throw IllegalStateException("APK could not be read")
        check(archived.packageName == PACKAGE)
        check(archived.longVersionCode == offer.versionCode.toLong())
        check(archived.versionName == offer.versionName)
        check(archived.longVersionCode > BuildConfig.VERSION_CODE)
        // Rejects an APK that declares a minSdkVersion above the running platform version.
        check(requireNotNull(archived.applicationInfo).minSdkVersion <= Build.VERSION.SDK_INT)
        // single() throws unless the APK has exactly one contents signer.
        val archiveSigner = requireNotNull(archived.signingInfo).apkContentsSigners.single()
        val installed = packageManager.getPackageInfo(
            app.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES
        )
        val installedSigner = requireNotNull(installed.signingInfo).apkContentsSigners.single()
        // The signer must equal the installed app's signer, and its certificate digest must equal
        // the feed's fixed APK_CERTIFICATE.
        check(installedSigner == archiveSigner)
        check(CallBunnyUpdateFeed.sha256(archiveSigner.toByteArray()) == CallBunnyUpdateFeed.APK_CERTIFICATE)
    }

    fun install() {
        // With no verified offer, a check runs instead. Install also refuses while busy or while a
        // session id is stored.
        val offer = ready ?: return checkOffer()
        if (performing || prefs.getInt(SESSION, -1) >= 0) return
        if (!app.packageManager.canRequestPackageInstalls()) {
            show(State(Phase.PERMISSION, "Allow Android to install CallBunny updates, then return here."))
            return
        }
        performing = true
        show(State(Phase.INSTALLING, "Preparing the verified update for Android…"))
        worker.execute {
            var sessionId = -1
            try {
                // Expiry and the archive are checked again, because time may have passed and the
                // file may have changed since READY.
                offer.requireCurrent(now())
                verifyArchive(archive, offer)
                val parameters = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                )
                parameters.setAppPackageName(app.packageName)
                parameters.setSize(offer.apkBytes)
                // On Android 12 and later this asks to install without a prompt. The installer can
                // still return STATUS_PENDING_USER_ACTION, which installationResult handles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    parameters.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    )
                }
                sessionId = installer.createSession(parameters)
                installer.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, offer.apkBytes).use { output ->
                        archive.inputStream().use { it.copyTo(output) }
                        session.fsync(output)
                    }
                    // A fresh nonce in the data URI makes each session's result intent distinct,
                    // and installationResult checks it.
                    val nonce = UUID.randomUUID().toString()
                    val intent = Intent(app, CallBunnyUpdateStatusReceiver::class.java)
                        .setAction(STATUS_ACTION)
                        .setData(resultUri(sessionId, nonce))
                    var sessionFlags = PendingIntent.FLAG_UPDATE_CURRENT
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // The PendingIntent must be mutable so the installer can add its status
                        // and session extras.
                        sessionFlags = sessionFlags or PendingIntent.FLAG_MUTABLE
                    }
                    val receiver = PendingIntent.getBroadcast(app, sessionId, intent, sessionFlags)
                    // Written synchronously before commit, so a result that arrives immediately
                    // can still be matched.
                    check(prefs.edit()
                        .putInt(SESSION, sessionId)
                        .putString(NONCE, nonce)
                        .commit())
                    session.commit(receiver.intentSender)
                }
                main.post {
                    performing = false
                    // If a result has already moved the state on, it is left unchanged.
                    if (state.phase == Phase.INSTALLING) {
                        show(State(Phase.INSTALLING, "Android is installing the update."))
                    }
                }
            } catch (e: Exception) {
                // Abandons a half-built session and clears the stored id, so install can run
                // again.
                if (sessionId >= 0) {
                    runCatching { installer.abandonSession(sessionId) }
                }
                clearSession()
                main.post {
                    performing = false
                    show(State(Phase.RETRY, "Android could not install the update. Try again."))
                }
            }
        }
    }

    /**
     * Drops any stored session, even a live one, and starts over from a check.
     */
    fun restartInstallation() {
        if (performing) return
        val sessionId = prefs.getInt(SESSION, -1)
        if (sessionId >= 0) runCatching { installer.abandonSession(sessionId) }
        clearSession()
        checkOffer()
    }

    fun pendingConfirmation(): Intent? = confirmation

    /**
     * The UI calls this after launching the intent, so the same confirmation is not launched
     * twice.
     */
    fun confirmationLaunched() {
        confirmation = null
    }

    fun installationResult(result: Intent) {
        val nonce = prefs.getString(NONCE, null) ?: return
        val sessionId = prefs.getInt(SESSION, -1)
        // Ignores any intent whose action, session id extra or nonce URI does not match the stored
        // session.
        if (sessionId < 0 || result.action != STATUS_ACTION ||
            result.data != resultUri(sessionId, nonce) ||
            result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId
        ) {
            return
        }
        val status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // Only STATUS_PENDING_USER_ACTION keeps an intent; every other status clears the
        // confirmation.
        confirmation = when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    result.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
            }
            else -> null
        }
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                show(State(Phase.CONFIRM, "Complete Android’s confirmation to finish the update."))
            }
            PackageInstaller.STATUS_SUCCESS -> {
                clearSession()
                show(State(Phase.COMPLETE, "The update is installed. Open CallBunny to continue."))
            }
            else -> {
                // ready stays set, so install can be retried without downloading again.
                clearSession()
                show(State(
                    Phase.RETRY,
                    "The update was paused or Android could not install it. Try again to continue."
                ))
            }
        }
    }

    /**
     * A fresh feed is accepted only if it is current, succeeds the saved offer and does not lower
     * the stored minimum. It is then stored with its minimum in one commit. Any failure returns
     * the saved offer, which may be null or expired.
     */
    private fun loadOffer(): CallBunnyUpdateFeed.Offer? {
        val previous = prefs.getString(SIGNED_OFFER, null)
        val saved = previous?.let {
            runCatching { CallBunnyUpdateFeed.parse(it.toByteArray()) }.getOrNull()
        }
        return runCatching {
            var fresh: ByteArray? = null
            fetch(URI(CallBunnyUpdateFeed.URL), 6_000, CallBunnyUpdateFeed.MAX_ENVELOPE.toLong()) { connection ->
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4 * 1024)
                    val deadline = SystemClock.elapsedRealtime() + MAX_MANIFEST_MILLIS
                    while (true) {
                        check(SystemClock.elapsedRealtime() < deadline)
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The body is capped at 16,384 bytes even when the server declared no
                        // length.
                        check(output.size() + read <= CallBunnyUpdateFeed.MAX_ENVELOPE)
                        output.write(buffer, 0, read)
                    }
                    fresh = output.toByteArray()
                }
            }
            val bytes = checkNotNull(fresh)
            CallBunnyUpdateFeed.parse(bytes).also {
                it.requireCurrent(now())
                saved?.let(it::requireSuccessorTo)
                require(it.minimumVersionCode >= prefs.getInt(KNOWN_MINIMUM, 1))
                check(prefs.edit()
                    .putString(SIGNED_OFFER, String(bytes))
                    .putInt(KNOWN_MINIMUM, it.minimumVersionCode)
                    .commit())
            }
        }.getOrElse { saved }
    }

    private fun clearSession() {
        confirmation = null
        prefs.edit().remove(SESSION).remove(NONCE).apply()
    }

    /**
     * A non-200 response or a declared length above maximumBytes throws. Identity encoding keeps
     * the declared length equal to the raw body size, and redirects are not followed.
     */
    private fun <T> fetch(
        url: URI,
        readTimeout: Int,
        maximumBytes: Long,
        consume: (HttpsURLConnection) -> T
    ): T {
        val connection = url.toURL().openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 6_000
            connection.readTimeout = readTimeout
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept-Encoding", "identity")
            check(connection.responseCode == 200)
            check(connection.contentLengthLong <= maximumBytes)
            return consume(connection)
        } finally {
            connection.disconnect()
        }
    }

    private fun resultUri(sessionId: Int, nonce: String) =
        Uri.parse("callbunny-update://installation/$sessionId/$nonce")

    /**
     * Seconds since the epoch, matching the offer's expiry fields.
     */
    private fun now() = System.currentTimeMillis() / 1_000

    private val installer get() = app.packageManager.packageInstaller

    companion object {
        private const val PACKAGE = "com.zalrovo.callbunny"
        private const val STATUS_ACTION = "com.zalrovo.callbunny.UPDATE_STATUS"
        private const val SESSION = "session"
        private const val NONCE = "nonce"
        private const val SIGNED_OFFER = "signed_offer"
        private const val KNOWN_MINIMUM = "known_minimum"
        private const val MAX_MANIFEST_MILLIS = 12_000L
        private const val MAX_DOWNLOAD_MILLIS = 20 * 60_000L
        private var singleton: CallBunnyUpdater? = null

        /**
         * Synchronized so concurrent first calls cannot create two instances with separate state.
         */
        @Synchronized
        fun get(context: Context): CallBunnyUpdater {
            return singleton ?: CallBunnyUpdater(context).also { singleton = it }
        }
    }
}
