package com.zalrovo.callbunny

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zalrovo.callbunny.stubs.AndroidCAStore
import com.zalrovo.callbunny.stubs.AndroidHttps
import com.zalrovo.callbunny.stubs.CallBunnyService
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** Runs the app under Robolectric against a fresh service stand-in for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var service: CallBunnyService
    val app get() = RuntimeEnvironment.getApplication() as CallBunnyApp
    val screens = mutableListOf<ActivityController<MainActivity>>()
    private val devices = mutableListOf<CallRuntime>()

    @Before
    fun startHost() {
        service = CallBunnyService()
        AndroidCAStore.install()
        AndroidHttps.install()
        // The updater is one per process; each test starts with a new one.
        ReflectionHelpers.setStaticField(CallBunnyUpdater::class.java, "singleton", null)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopHost() {
        screens.forEach { it.pause().stop().destroy() }
        (devices + app.calls).forEach { it.close() }
        service.close()
    }

    fun screen(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also(screens::add).get()

    /** Signs a user in through the API, as another device would, and gives the token. */
    fun token(phone: String, name: String): String {
        val api = BunnyApi { null }
        val challenge = api.requestCode(phone)
        return api.verify(challenge, service.outbox.getValue(phone), name)
    }

    /** A second device of the user with this token: its own CallRuntime on its own BunnyApi. */
    fun device(token: String) = CallRuntime(app, BunnyApi { token }).also {
        devices += it
        it.setForeground(true)
    }

    fun MainActivity.signIn(phone: String, name: String) {
        type("Phone number", phone)
        // A code field left from an earlier try must not pass for the new code's arrival.
        click("Send code")
        until { shows("A code was sent to $phone.") }
        type("Code", service.outbox.getValue(phone))
        type("Name (optional)", name)
        click("Sign in")
        until { shows("min of calling left") }
    }

    fun MainActivity.appCall(phone: String) {
        type("Number to call", phone)
        click("App call")
        until { app.calls.record != null }
    }
}

/** Runs the main looper, moving its clock on so delayed work fires, until the condition holds. */
fun until(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

private fun View.tree(): Sequence<View> =
    sequenceOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).tree() } } ?: emptySequence())

private fun Activity.texts() = window.decorView.tree().filterIsInstance<TextView>()

/** The view whose text or hint is exactly this. */
fun Activity.find(text: String) = texts().firstOrNull { it.text.toString() == text || it.hint?.toString() == text }

fun Activity.shows(text: String) = texts().any { it !is EditText && it.text.contains(text) }

fun Activity.click(text: String) {
    until { find(text) != null }
    find(text)!!.performClick()
}

fun Activity.type(hint: String, value: String) {
    until { find(hint) != null }
    (find(hint) as EditText).setText(value)
}

/** Clicks the button in the row whose label holds [label]. */
fun Activity.clickBeside(label: String, button: String) {
    until { shows(label) }
    val row = texts().first { it !is EditText && it.text.contains(label) }.parent as ViewGroup
    row.tree().filterIsInstance<TextView>().first { it.text.toString() == button }.performClick()
}
