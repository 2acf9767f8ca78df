/*
 * Types into fields and clicks buttons by the hints and labels that MainActivity gives them, then
 * waits with until for the screen to show the result. Where the screen cannot show the outcome, it
 * is checked through a BunnyApi built on another user's token, through the test service, or
 * through the call runtime's state.
 */
package com.zalrovo.callbunny

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import java.net.URI
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** One test a job, each run from MainActivity as a user runs it. */
class JobsTest : AppTest() {
    @Test
    fun signInStaysSignedInAndSignsOut() {
        val screen = screen()
        screen.type("Phone number", "+441110001")
        screen.click("Send code")
        until { service.outbox["+441110001"] != null }
        // Types a code that must differ from the one the service sent: 111111 when 000000 was
        // sent, and 000000 otherwise.
        screen.type("Code", if (service.outbox["+441110001"] == "000000") "111111" else "000000")
        screen.click("Sign in")
        until { screen.shows("That code is not right.") }
        // The refused code leaves the sign-in form on screen.
        assertNotNull(screen.find("Send code"))

        screen.signIn("+441110001", "Ann")
        assertTrue(screen.shows("Ann") && screen.shows("+441110001") && screen.shows("60 min of calling left"))
        val token = app.bearer!!
        // A second CallBunnyApp attached to the same base context must read the saved token back,
        // as after a restart.
        val restarted = CallBunnyApp()
        ReflectionHelpers.callInstanceMethod<Any>(Application::class.java, restarted, "attach", ClassParameter(Context::class.java, app.baseContext))
        restarted.onCreate()
        assertEquals(token, restarted.bearer)

        screen.click("Sign out")
        until { screen.find("Send code") != null }
        // After sign-out, the service refuses the old token with 401.
        assertEquals(401, assertThrows(ApiError::class.java) { BunnyApi { token }.profile() }.status)
    }

    @Test
    fun contactsAreAddedAndRemoved() {
        token("+441110002", "Bob")
        token("+441110003", "Cat")
        val screen = screen()
        screen.signIn("+441110001", "Ann")
        for (phone in listOf("+441110002", "+441110003")) {
            screen.type("Contact's phone", phone)
            screen.click("Add contact")
        }
        until { screen.shows("Bob +441110002") && screen.shows("Cat +441110003") }
        screen.clickBeside("Bob +441110002", "Remove")
        until { !screen.shows("Bob") }
        assertTrue(screen.shows("Cat +441110003"))
    }

    @Test
    fun directChatSendsTextAndStickers() {
        val bob = token("+441110002", "Bob")
        val screen = screen()
        screen.signIn("+441110001", "Ann")
        screen.type("Contact's phone", "+441110002")
        screen.click("Add contact")
        screen.clickBeside("Bob +441110002", "Chat")
        screen.type("Message", "Hello")
        screen.click("Send")
        until { screen.shows("Ann: Hello") }
        screen.click("Wave")
        until { screen.shows("Ann: (bunny waves)") }
        // A message of only spaces is typed and sent; the check at the end shows that nothing went
        // out.
        screen.type("Message", "   ")
        screen.click("Send")
        screen.click("Back")
        screen.click("Bob: ")
        until { screen.shows("Ann: (bunny waves)") }
        val chat = BunnyApi { bob }.chats().single()
        // Bob reads the text and the sticker, whose body is empty, and nothing from the blank
        // send.
        assertEquals(listOf("Hello", ""), BunnyApi { bob }.messages(chat.id, 0).map { it.body })
    }

    @Test
    fun groupIsCreatedRenamedChangedAndDeleted() {
        val bob = token("+441110002", "Bob")
        token("+441110003", "Cat")
        token("+441110004", "Dan")
        val screen = screen()
        screen.signIn("+441110001", "Ann")
        screen.type("Group name", "Team")
        screen.type("Member phones, comma-separated", "+441110002, +441110003")
        screen.click("New group")
        // Member rows read name, phone and role.
        until { screen.shows("Cat +441110003 member") }
        screen.type("New group name", "Crew")
        screen.click("Rename")
        until { screen.shows("Crew") }
        screen.type("Member's phone", "+441110004")
        screen.click("Add member")
        until { screen.shows("Dan +441110004 member") }
        screen.clickBeside("Cat +441110003", "Remove")
        until { !screen.shows("Cat") }
        assertEquals(setOf("Ann", "Bob", "Dan"), BunnyApi { bob }.chats().single().members.map { it.name }.toSet())
        screen.click("Delete group")
        // The chat's next poll falls while the delete is on its way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        until { screen.find("New group") != null }
        // readMessages drops the read of a chat that closed meanwhile, so its failure never
        // reaches the notice.
        assertFalse(screen.shows("That chat was not found."))
        assertTrue(BunnyApi { bob }.chats().isEmpty())
    }

    @Test
    fun appCallConnectsBothSidesAndHangsUp() {
        val screen = screen()
        screen.signIn("+441110001", "Ann")
        val bob = device(token("+441110002", "Bob"))
        screen.appCall("+441110002")
        until { bob.incoming }
        bob.accept()
        until { screen.shows("Connected: Bob") && bob.connected }
        screen.click("Mute")
        screen.click("Speaker")
        until { screen.find("Unmute") != null && screen.find("Earpiece") != null }
        assertTrue(app.calls.muted && app.calls.onSpeaker)
        screen.click("Hang up")
        until { bob.record == null }
        assertEquals("Call ended", bob.notice)
        assertTrue(screen.shows("Call ended"))
    }

    @Test
    fun incomingCallIsAnsweredOrDeclined() {
        val screen = screen()
        screen.signIn("+441110001", "Ann")
        val bob = device(token("+441110002", "Bob"))
        // With the microphone denied, Answer stores accept in afterPermission and asks for the
        // permission. The pause stands in for the prompt, and the call keeps ringing because calls
        // leave the foreground only on stop.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        bob.dial("app", "+441110001")
        screen.click("Answer")
        // The microphone prompt pauses the screen; the call is answered once it is allowed.
        val prompt = screens.single().pause()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        prompt.resume()
        until { screen.shows("Connected: Bob") && bob.connected }
        screen.click("Hang up")
        until { bob.record == null }

        bob.dial("app", "+441110001")
        screen.click("Decline")
        until { bob.record == null }
        assertEquals("Call declined", bob.notice)
    }

    @Test
    fun phoneCallWithCountryCodeConnects() {
        val screen = screen()
        screen.signIn("+441110001", "Ann")
        screen.type("Number to call", "2071234567")
        screen.click("Phone call")
        until { screen.shows("Connected: +442071234567") }
        screen.click("Hang up")
        // The minutes drop from 60 to 59 once refreshCalls sees the call listed as over and
        // reloads the profile.
        until { screen.shows("59 min of calling left") }
        assertEquals("ended", BunnyApi { app.bearer }.calls().single().status)
    }

    @Test
    fun callNotificationEndsTheCall() {
        token("+441110002", "Bob")
        val screen = screen()
        screen.signIn("+441110001", "Ann")
        screen.appCall("+441110002")
        // The call started ActiveCallService, which is built here from that intent. Its
        // notification must open MainActivity, and delivering the intent of its End call action
        // must end the call.
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ActiveCallService::class.java, start).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        val end = notification.actions.single { it.title == "End call" }
        service.get().onStartCommand(shadowOf(end.actionIntent).savedIntent, 0, 2)
        assertEquals(null, app.calls.record)
        assertEquals("Call ended", app.calls.notice)
    }

    @Test
    fun recentCallsListTheCallsMade() {
        token("+441110002", "Bob")
        val screen = screen()
        screen.signIn("+441110001", "Ann")
        screen.appCall("+441110002")
        screen.click("Hang up")
        // A recent-calls row reads peer, kind, direction and status.
        until { screen.shows("Bob: app outgoing ended") }
    }

    @Test
    fun updateShowsCurrentOrRequired() {
        val screen = screen()
        until { screen.shows("current") }
        // Raising the service's minimum version makes Send code fail, and the update section then
        // reads retry with the required notice.
        service.minimumVersion = 3
        screen.type("Phone number", "+441110001")
        screen.click("Send code")
        until { screen.shows("retry An update is required") }
        assertFalse(screen.shows("current"))

        // Back from allowing installs, a verified update goes on to Android's installer.
        val offer = CallBunnyUpdateFeed.Offer(1, 3, 3, "1.0.2", URI(CallBunnyUpdateFeed.URL), "0".repeat(64), 1, System.currentTimeMillis() / 1_000 + 3_600, "")
        // The offer is put into the updater's private ready field by reflection, so install runs
        // without a download.
        ReflectionHelpers.setField(CallBunnyUpdater.get(app), "ready", offer)
        CallBunnyUpdater.get(app).install()
        // Without leave to install, install stops in the PERMISSION phase.
        until { screen.shows("permission Allow Android") }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Stopping and starting the activity runs onStart, which calls install again now that
        // installs are allowed; the test expects Android's installer to report failure.
        screens.single().pause().stop().start().resume()
        until { screen.shows("Android could not install the update") }
    }
}
