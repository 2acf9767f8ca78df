/*
 * Keeps all screen state in fields of the activity and sends every change through render, which
 * rebuilds the view tree from those fields. Every api request runs through load on one worker
 * thread, and its result comes back on the main thread; failures go to failed, where a 401 signs
 * out and a 426 opens the updater. Call state arrives through the calls listener and update state
 * through onUpdate; each stores what it needs and then renders. While a chat is open, chatPoll
 * reads its messages again every three seconds.
 */
package com.zalrovo.callbunny

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The app's one screen: sign-in, then home (profile, call, contacts, chats, recent calls and
 * update), or one open chat. Views are built in code and redrawn from state on each change; the
 * fields are kept, so typed text survives a redraw.
 */
class MainActivity : Activity() {
    /**
     * These three are read from the Application at each use rather than held, so each use sees
     * what CallBunnyApp holds at that moment.
     */
    private val app get() = application as CallBunnyApp
    private val api get() = app.api
    private val calls get() = app.calls
    private lateinit var updater: CallBunnyUpdater
    private lateinit var root: LinearLayout
    private val main = Handler(Looper.getMainLooper())
    /**
     * With a single thread, tasks run one at a time in the order they were submitted, and each
     * posts its result before the next starts, so results reach the main thread in that same
     * order.
     */
    private val work = Executors.newSingleThreadExecutor()

    /**
     * Each field is built once, on first use, and reused by every render.
     */
    private val phone by lazy { field("Phone number", InputType.TYPE_CLASS_PHONE) }
    private val code by lazy { field("Code", InputType.TYPE_CLASS_NUMBER) }
    private val name by lazy { field("Name (optional)") }
    private val number by lazy { field("Number to call", InputType.TYPE_CLASS_PHONE) }
    /**
     * Its entries are set when the profile loads, in the order of profile.countries, so a selected
     * position indexes that list in renderCall.
     */
    private val country by lazy { Spinner(this) }
    private val contactPhone by lazy { field("Contact's phone", InputType.TYPE_CLASS_PHONE) }
    private val groupName by lazy { field("Group name") }
    private val groupPhones by lazy { field("Member phones, comma-separated", InputType.TYPE_CLASS_PHONE) }
    private val draft by lazy { field("Message") }
    private val newName by lazy { field("New group name") }
    private val memberPhone by lazy { field("Member's phone", InputType.TYPE_CLASS_PHONE) }

    /** The last failure or notice, shown at the top. */
    private var notice = ""
    /**
     * The id that requestCode returns; while it is set, the sign-in form also shows the code and
     * name fields, and verify is called with it.
     */
    private var challenge: String? = null
    private var profile: Profile? = null
    private var contacts = emptyList<Person>()
    private var chats = emptyList<Chat>()
    private var recent = emptyList<CallRecord>()
    private var chat: Chat? = null
    /**
     * Messages of the open chat in cursor order; only readMessages appends to it, on the main
     * thread, and openChat and closeChat clear it.
     */
    private val messages = mutableListOf<Message>()
    /**
     * Shown as checking until onUpdate first replaces it.
     */
    private var update = CallBunnyUpdater.State(CallBunnyUpdater.Phase.CHECKING)
    /**
     * wasBusy and lastCall hold the call state as of the previous listener callback. When busy
     * turns false the record may already be gone, so the id of the ended call is taken from
     * lastCall.
     */
    private var wasBusy = false
    private var lastCall: String? = null
    /**
     * Only one action waits for the permission answer; a second request made before the answer
     * replaces the first.
     */
    private var afterPermission: (() -> Unit)? = null

    /**
     * Held in a field so that the same function object given to observe can be removed in
     * onDestroy. In the CONFIRM phase with a pending confirmation intent, it starts that intent
     * and reports the launch to the updater before rendering.
     */
    private val onUpdate: (CallBunnyUpdater.State) -> Unit = { state ->
        update = state
        if (state.phase == CallBunnyUpdater.Phase.CONFIRM) {
            updater.pendingConfirmation()?.let {
                startActivity(it)
                updater.confirmationLaunched()
            }
        }
        render()
    }

    /** Reads new messages of the open chat every few seconds while it stays open. */
    private val chatPoll = object : Runnable {
        // The loop stops for good once no chat is open; openChat removes any queued run before it
        // posts, so only one loop runs at a time.
        override fun run() {
            if (chat == null) return
            readMessages()
            main.postDelayed(this, 3_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(root) })
        updater = CallBunnyUpdater.get(this)
        // Example: a callback with busy false that follows one with busy true passes the previous
        // record id to refreshCalls; the next callback has wasBusy false and does not.
        calls.listener = {
            // A call that just ended belongs in the recent calls.
            if (wasBusy && !calls.busy) refreshCalls(lastCall)
            wasBusy = calls.busy
            lastCall = calls.record?.id
            render()
        }
        updater.observe(onUpdate)
        updater.open(false)
        refreshHome()
    }

    // Visible from start to stop: a permission prompt only pauses the screen, so a ringing call
    // stays to be answered once the microphone is allowed.
    override fun onStart() {
        super.onStart()
        calls.setForeground(true)
        // Back from allowing installs, the update goes on.
        if (update.phase == CallBunnyUpdater.Phase.PERMISSION) updater.install()
    }

    override fun onStop() {
        calls.setForeground(false)
        super.onStop()
    }

    /**
     * Unhooks the listener and the observer, drops queued main-thread posts including chatPoll,
     * and closes the worker to new tasks; a task that is still running may post later, and load's
     * isDestroyed check ignores that post.
     */
    override fun onDestroy() {
        calls.listener = null
        updater.removeObserver(onUpdate)
        main.removeCallbacksAndMessages(null)
        work.shutdown()
        super.onDestroy()
    }

    /**
     * Only the first result is read, and it belongs to RECORD_AUDIO because that permission comes
     * first in the request; the request code is not checked. The action is cleared before it runs,
     * and an empty result counts as a refusal.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val action = afterPermission
        afterPermission = null
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) action?.invoke()
        else show("Microphone access is needed for calls.")
    }

    /** Runs [task] off the main thread and hands its result to [done] back on it. */
    private fun <T> load(task: () -> T, done: (T) -> Unit) {
        // runCatching keeps any exception from escaping on the worker. The result is dropped if
        // the activity is destroyed by the time the post runs.
        work.execute {
            val result = runCatching(task)
            main.post {
                if (!isDestroyed) result.onSuccess(done).onFailure(::failed)
            }
        }
    }

    private fun failed(error: Throwable) {
        // Signing out before show means the render that show triggers already draws the sign-in
        // form.
        if (error is ApiError && error.status == 401) signOut()
        if (error is ApiError && error.status == 426) updater.open(true)
        show(error.userMessage())
    }

    /** Forgets the token and what was loaded with it. */
    private fun signOut() {
        // Does not render; its callers follow it with show. Clearing chat also ends chatPoll at
        // its next run.
        app.forgetToken()
        profile = null
        contacts = emptyList()
        chats = emptyList()
        recent = emptyList()
        chat = null
    }

    private fun show(text: String) {
        notice = text
        render()
    }

    private fun refreshHome() {
        // Without a token nothing is loaded. Otherwise four requests are queued in this order,
        // each rendering when it returns, and the profile also hands its ICE servers to calls.
        if (app.bearer == null) return
        load(api::profile) {
            profile = it
            calls.setIceServers(it.iceServers)
            country.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, it.countries.map { c -> "${c.name} ${c.prefix}" })
            render()
        }
        refreshContacts()
        refreshChats()
        refreshCalls()
    }

    private fun refreshContacts() = load(api::contacts) {
        contacts = it
        render()
    }

    private fun refreshChats() = load(api::chats) {
        chats = it
        render()
    }

    /**
     * Reloads the recent calls. After call [ended], whose end CallRuntime sends on its own worker,
     * they are read again until the service lists it as over, and then the minutes left.
     */
    private fun refreshCalls(ended: String? = null, tries: Int = 20) {
        // Worked case: while the ended call is still listed as available, the list is read again
        // 500 ms later with tries one lower, so there are at most 21 reads over about ten seconds.
        // Once the call is no longer available, or tries reaches 0, the profile is reloaded. With
        // no ended id the profile is never reloaded.
        if (app.bearer != null) load({ api.calls() }) { list ->
            recent = list
            render()
            if (tries > 0 && list.any { it.id == ended && it.available }) main.postDelayed({ refreshCalls(ended, tries - 1) }, 500)
            else if (ended != null) load(api::profile) {
                profile = it
                render()
            }
        }
    }

    private fun withMicrophone(action: () -> Unit) {
        // If the permission is already held, the action runs at once; otherwise it waits in
        // afterPermission for onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return action()
        afterPermission = action
        // From Android 13 the call notification needs POST_NOTIFICATIONS, asked for alongside.
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    private fun render() {
        root.removeAllViews()
        if (notice.isNotEmpty()) add(text(notice))
        // Copied to a local so that the smart cast to non-null holds when it is passed to
        // renderChat.
        val open = chat
        when {
            app.bearer == null -> renderSignIn()
            open != null -> renderChat(open)
            else -> renderHome()
        }
    }

    private fun renderSignIn() {
        section("Sign in with your phone number")
        add(phone)
        add(button("Send code") {
            // Field values are read here, on the main thread, before the work is handed off.
            val typed = phone.value
            load({ api.requestCode(typed) }) {
                challenge = it
                show("A code was sent to $typed.")
            }
        })
        // Before a code has been requested, the form ends here with the phone field and Send code,
        // followed by the update section.
        val id = challenge ?: return renderUpdate()
        add(code)
        add(name)
        add(button("Sign in") {
            val (entered, chosen) = code.value to name.value
            load({ api.verify(id, entered, chosen) }) {
                app.saveToken(it)
                // Polling for incoming calls stopped while no one was signed in.
                calls.setForeground(true)
                challenge = null
                code.setText("")
                // Clears the code-sent notice and renders.
                show("")
                refreshHome()
            }
        })
        renderUpdate()
    }

    private fun renderHome() {
        val me = profile
        if (me != null) {
            section(me.person.displayLabel)
            add(text(me.person.phone))
            add(text("${me.remainingSeconds / 60} min of calling left"))
        }
        add(button("Sign out") {
            // The logout failure is caught inside the task, so the local sign-out happens even
            // when the service cannot be reached.
            load({ runCatching { api.logout() } }) {
                signOut()
                show("")
            }
        })
        renderCall(me)

        section("Contacts")
        for (person in contacts) {
            row(
                text("${person.displayLabel} ${person.phone}"),
                button("Call") { withMicrophone { calls.dial("app", person.phone) } },
                button("Chat") { load({ api.direct(person.phone) }, ::openChat) },
                button("Remove") { load({ api.removeContact(person.id) }) { refreshContacts() } },
            )
        }
        add(contactPhone)
        add(button("Add contact") {
            val typed = contactPhone.value
            load({ api.addContact(typed) }) {
                contactPhone.setText("")
                refreshContacts()
            }
        })

        section("Chats")
        for (item in chats) {
            add(text("${item.title(me?.person?.id.orEmpty())}: ${item.lastMessage}").apply {
                setOnClickListener { openChat(item) }
            })
        }
        add(groupName)
        add(groupPhones)
        add(button("New group") {
            // Example: "+441110002, ,+441110003" splits into three parts, which are trimmed; the
            // blank one is dropped, leaving two phones.
            val (title, phones) = groupName.value to groupPhones.value.split(',').map(String::trim).filter(String::isNotEmpty)
            load({ api.group(title, phones) }) {
                groupName.setText("")
                groupPhones.setText("")
                openChat(it)
            }
        })

        section("Recent calls")
        for (record in recent) add(text("${record.peer}: ${record.kind} ${record.direction} ${record.status}"))
        renderUpdate()
    }

    private fun renderCall(me: Profile?) {
        section("Call")
        val record = calls.record
        // The notice and the peer are joined with a colon, so "Connected" and "Bob" give
        // "Connected: Bob"; either one alone is shown without the colon.
        if (calls.notice.isNotEmpty() || record != null) {
            add(text(listOfNotNull(calls.notice.ifEmpty { null }, record?.peer).joinToString(": ")))
        }
        when {
            // An incoming call is tested before busy, so if both hold, Answer and Decline are
            // shown.
            calls.incoming -> row(
                button("Answer") { withMicrophone(calls::accept) },
                button("Decline") { calls.hangUp() },
            )
            calls.busy -> row(
                button(if (calls.muted) "Unmute" else "Mute") { calls.toggleMute() },
                button(if (calls.onSpeaker) "Earpiece" else "Speaker") { calls.toggleSpeaker() },
                button("Hang up") { calls.hangUp() },
            )
            else -> {
                add(number)
                add(button("App call") { withMicrophone { calls.dial("app", number.value) } })
                if (me?.pstnAvailable == true) {
                    add(country)
                    add(button("Phone call") {
                        // The prefix comes from the spinner position in profile.countries; with no
                        // selection getOrNull gives null and the number is dialled as typed.
                        // Example: prefix +44 and 2071234567 dial +442071234567.
                        val prefix = me.countries.getOrNull(country.selectedItemPosition)?.prefix.orEmpty()
                        withMicrophone { calls.dial("pstn", prefix + number.value) }
                    })
                }
            }
        }
    }

    private fun renderUpdate() {
        section("Update")
        // Example: the RETRY phase with detail "An update is required" reads "retry An update is
        // required"; trim removes the trailing space when the detail is empty.
        val percent = if (update.phase == CallBunnyUpdater.Phase.DOWNLOADING) " ${update.percent}%" else ""
        add(text("${update.phase.name.lowercase()}$percent ${update.detail}".trim()))
        when (update.phase) {
            CallBunnyUpdater.Phase.READY -> add(button("Install") { updater.install() })
            CallBunnyUpdater.Phase.PERMISSION -> add(button("Allow installs") {
                // Opens the system page for this package; on return, onStart calls install again.
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            })
            CallBunnyUpdater.Phase.CONFIRM -> add(button("Restart installation") { updater.restartInstallation() })
            CallBunnyUpdater.Phase.RETRY -> add(button("Try again") { updater.checkOffer() })
            else -> Unit
        }
    }

    private fun renderChat(open: Chat) {
        section(open.title(profile?.person?.id.orEmpty()))
        for (message in messages) {
            // A sticker shows its catalogue fallback, or its raw id if the catalogue has no such
            // sticker.
            val body = if (message.stickerId.isEmpty()) message.body
            else STICKERS.firstOrNull { it.id == message.stickerId }?.fallback ?: message.stickerId
            add(text("${message.senderName.ifBlank { message.senderId }}: $body"))
        }
        add(draft)
        add(button("Send") {
            // value is trimmed, so a draft of only spaces sends nothing.
            if (draft.value.isNotEmpty()) send(open, DraftMessage.Text(draft.value))
        })
        row(*STICKERS.map { sticker -> button(sticker.title) { send(open, DraftMessage.Sticker(sticker.id)) } }.toTypedArray())
        if (open.isGroup) {
            add(newName)
            add(button("Rename") {
                val title = newName.value
                // Every change to a group is followed by reloadChat, which brings back the group's
                // title and member list.
                load({ api.rename(open.id, title) }) { reloadChat(open.id) }
            })
            add(memberPhone)
            add(button("Add member") {
                val typed = memberPhone.value
                load({ api.addMember(open.id, typed) }) { reloadChat(open.id) }
            })
            for (member in open.members) {
                row(
                    text("${member.displayLabel} ${member.phone} ${member.role}"),
                    button("Remove") { load({ api.removeMember(open.id, member.id) }) { reloadChat(open.id) } },
                )
            }
            add(button("Delete group") { load({ api.deleteGroup(open.id) }) { closeChat() } })
        }
        add(button("Back") { closeChat() })
    }

    /**
     * Renders the empty chat at once, then loads its details and starts polling. Removing chatPoll
     * first keeps a reopened chat from running two loops, and the first poll reads from cursor 0
     * as soon as the main thread is free.
     */
    private fun openChat(item: Chat) {
        chat = item
        messages.clear()
        draft.setText("")
        render()
        reloadChat(item.id)
        main.removeCallbacks(chatPoll)
        main.post(chatPoll)
    }

    private fun reloadChat(id: String) = load({ api.chat(id) }) {
        // A reply for a chat that is no longer open leaves chat unchanged, so a late answer cannot
        // reopen a closed chat.
        if (chat?.id == id) chat = it
        render()
    }

    private fun closeChat() {
        chat = null
        messages.clear()
        main.removeCallbacks(chatPoll)
        // Reloads the chat list so that each row's last message includes what was sent while the
        // chat was open.
        refreshChats()
        render()
    }

    private fun send(open: Chat, message: DraftMessage) {
        // Each send carries a new random UUID. On success a text clears the draft while a sticker
        // leaves it, and messages are read at once so the sent one appears without waiting for the
        // poll.
        load({ api.sendMessage(open.id, message, UUID.randomUUID().toString()) }) {
            if (message is DraftMessage.Text) draft.setText("")
            readMessages()
        }
    }

    private fun readMessages() {
        val open = chat ?: return
        // Read here, on the main thread that changes the list.
        val after = messages.lastOrNull()?.cursor ?: 0L
        // The failure is kept as a value instead of going to load's handler, so the read of a chat
        // closed meanwhile can be dropped before failed would show it.
        load({ runCatching { api.messages(open.id, after) } }) { read ->
            // A read of a chat closed meanwhile, as one just deleted, is dropped, failure and all.
            if (chat?.id != open.id) return@load
            val received = read.getOrElse { return@load failed(it) }
            // Two reads may overlap; only messages past the last one shown are added.
            val last = messages.lastOrNull()?.cursor ?: 0L
            // Example: with cursor 7 shown last and a read that returns cursors 6, 7 and 8, only 8
            // is added.
            messages += received.filter { it.cursor > last }
            render()
        }
    }

    private fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) =
        EditText(this).apply {
            this.hint = hint
            inputType = type
        }

    private val EditText.value get() = text.toString().trim()

    private fun text(value: String) = TextView(this).apply { text = value }

    private fun section(title: String) = add(text(title).apply { setTypeface(typeface, Typeface.BOLD) })

    private fun button(label: String, action: () -> Unit) =
        Button(this).apply {
            text = label
            setOnClickListener { action() }
        }

    private fun add(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        root.addView(view)
    }

    /** Views side by side, sharing the width. */
    private fun row(vararg views: View) = add(LinearLayout(this).apply {
        // A width of 0 with weight 1 gives each view an equal share of the row.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
    })

    /**
     * Ids are matched against Message.stickerId, titles label the sticker buttons, and the
     * fallback text is what a chat shows.
     */
    private companion object {
        /** The app's sticker catalogue; the fallback text stands in for the picture. */
        val STICKERS = listOf(
            BunnySticker("bunny-wave", "Wave", "(bunny waves)"),
            BunnySticker("bunny-heart", "Heart", "(bunny holds a heart)"),
            BunnySticker("bunny-laugh", "Laugh", "(bunny laughs)"),
        )
    }
}
