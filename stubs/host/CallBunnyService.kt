/*
 * Stand-in for the CallBunny service, which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 that holds users, sessions, contacts, chats, messages, calls and their signals in
 * memory and answers each request that BunnyApi makes from what it was sent and what it holds.
 * Sign-in codes go to an SMS outbox instead of a phone. The app reaches it through settings only
 * (see README.md): a hosts file maps the API_ORIGIN host here, and the JVM's key and trust stores
 * hold the certificate the build makes for that host.
 */
package com.zalrovo.callbunny.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CallBunnyService : AutoCloseable {
    /** Requests whose X-CallBunny-Android-Version-Code is below this get 426. */
    @Volatile var minimumVersion = 1
    /** The phone-call allowance of each user, before their ended phone calls. */
    @Volatile var allowanceSeconds = 3_600
    @Volatile var pstnAvailable = true
    val countries = listOf("United Kingdom" to "+44", "United States" to "+1")
    /** The last sign-in code sent to each phone. */
    val outbox = ConcurrentHashMap<String, String>()

    private class User(val id: String, val phone: String, var name: String)
    private class Chat(val id: String, val kind: String, var name: String, val members: MutableMap<String, String>) {
        val messages = mutableListOf<JSONObject>()
        val clientIds = mutableSetOf<String>()
    }
    private class Call(
        val id: String, val kind: String, val caller: User, val callee: User?, val phone: String,
        val clientId: String, val startedBy: String, val sip: JSONObject?,
    ) {
        var status = "ringing"
        var acceptedBy: String? = null
        var acceptedAt = 0L
        var endedAt = 0L
        val signals = mutableListOf<Pair<Boolean, JSONObject>>()
    }
    private class Failure(val status: Int, message: String) : Exception(message)

    private val random = SecureRandom()
    private val turnSecret = ByteArray(32).also(random::nextBytes)
    private val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, User>()
    private val challenges = mutableMapOf<String, Pair<String, String>>()
    private val contacts = mutableMapOf<String, MutableSet<String>>()
    private val chats = mutableListOf<Chat>()
    private val calls = mutableListOf<Call>()
    private var lastId = 0L
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        // The default context takes its key from javax.net.ssl.keyStore.
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/api/v1/", ::handle)
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to respond(exchange)
        } catch (failure: Failure) {
            failure.status to JSONObject().put("message", failure.message)
        } catch (invalid: JSONException) {
            422 to JSONObject().put("message", "The request is not valid.")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun respond(exchange: HttpExchange): JSONObject {
        val version = exchange.requestHeaders.getFirst("X-CallBunny-Android-Version-Code")?.toIntOrNull() ?: 0
        if (version < minimumVersion) fail(426, "This version of CallBunny is no longer supported. Update to continue.")
        val path = exchange.requestURI.rawPath.removePrefix("/api/v1/").split('/')
            .map { URLDecoder.decode(it, Charsets.UTF_8) }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isEmpty()) JSONObject() else JSONObject(text)
        // Segments after a collection name are ids: "chats/c3/members/u2" becomes "chats/*/members/*".
        val route = exchange.requestMethod + " " + path.mapIndexed { index, segment ->
            if (index % 2 == 1 && path[0] != "auth" && segment != "direct") "*" else segment
        }.joinToString("/")
        if (path[0] == "auth" && route != "POST auth/logout") return signIn(route, body)
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val user = sessions[token] ?: fail(401, "Sign in to continue.")
        return when (route) {
            "POST auth/logout" -> JSONObject().also { sessions.remove(token) }
            "GET me" -> JSONObject()
                .put("user", person(user))
                .put("remaining_seconds", remainingSeconds(user))
                .put("allowed_countries", JSONArray(countries.map { (name, code) ->
                    JSONObject().put("name", name).put("calling_code", code)
                }))
                .put("ice_servers", iceServers(user))
                .put("pstn_available", pstnAvailable)
            "GET contacts" -> JSONObject().put("contacts", JSONArray(contactsOf(user).map(::person)))
            "POST contacts" -> {
                val contact = userWithPhone(body)
                contacts.getOrPut(user.id) { linkedSetOf() } += contact.id
                JSONObject().put("contact", person(contact))
            }
            "DELETE contacts/*" -> {
                if (contacts[user.id]?.remove(path[1]) != true) fail(404, "That contact was not found.")
                JSONObject()
            }
            "GET chats" -> JSONObject().put("chats", JSONArray(chats.filter { user.id in it.members }.map { chatJson(it, user) }))
            "GET chats/*" -> chatResult(chat(path[1], user), user)
            "POST chats/direct" -> {
                val peer = userWithPhone(body)
                val chat = chats.firstOrNull { it.kind == "direct" && it.members.keys == setOf(user.id, peer.id) }
                    ?: Chat(nextId("c"), "direct", "", linkedMapOf(user.id to "member", peer.id to "member")).also(chats::add)
                chatResult(chat, user)
            }
            "POST chats" -> {
                val name = required(body, "name")
                val phones = body.getJSONArray("member_phones")
                val members = linkedMapOf(user.id to "owner")
                for (index in 0 until phones.length()) members.putIfAbsent(userWithPhone(phones.getString(index)).id, "member")
                chatResult(Chat(nextId("c"), "group", name, members).also(chats::add), user)
            }
            "PATCH chats/*" -> ownedGroup(path[1], user).let {
                it.name = required(body, "name")
                chatResult(it, user)
            }
            "DELETE chats/*" -> JSONObject().also { chats.remove(ownedGroup(path[1], user)) }
            "POST chats/*/members" -> ownedGroup(path[1], user).let {
                it.members.putIfAbsent(userWithPhone(body).id, "member")
                chatResult(it, user)
            }
            "DELETE chats/*/members/*" -> ownedGroup(path[1], user).let {
                it.members.remove(path[3]) ?: fail(404, "That member was not found.")
                chatResult(it, user)
            }
            "GET chats/*/messages" -> {
                val after = query["after"]?.toLongOrNull() ?: 0L
                JSONObject().put("messages", JSONArray(chat(path[1], user).messages.filter { it.getLong("id") > after }))
            }
            "POST chats/*/messages" -> sendMessage(chat(path[1], user), user, body)
            "GET calls" -> JSONObject().put("calls", JSONArray(calls.asReversed()
                .filter { user == it.caller || user == it.callee }
                .filter { query["active"] != "1" || it.status == "ringing" || it.status == "accepted" }
                .map { callJson(it, user, token) }))
            "POST calls" -> callResult(startCall(user, token, body), user, token)
            "GET calls/*" -> callResult(call(path[1], user), user, token)
            "POST calls/*/accept", "POST calls/*/reject" -> {
                val call = call(path[1], user)
                if (user != call.callee) fail(403, "Only the callee can answer this call.")
                if (call.status != "ringing") fail(409, "The call is no longer ringing.")
                if (path[2] == "accept") {
                    call.status = "accepted"
                    call.acceptedBy = token
                    call.acceptedAt = System.currentTimeMillis()
                } else {
                    call.status = "rejected"
                }
                callResult(call, user, token)
            }
            "POST calls/*/end" -> call(path[1], user).let {
                if (it.status == "ringing" || it.status == "accepted") {
                    it.status = "ended"
                    it.endedAt = System.currentTimeMillis()
                }
                callResult(it, user, token)
            }
            "POST calls/*/signal" -> {
                val call = call(path[1], user)
                if (token != call.startedBy && token != call.acceptedBy) fail(403, "This device is not in the call.")
                val signal = JSONObject().put("id", ++lastId).put("kind", required(body, "kind")).put("data", body.getJSONObject("data"))
                call.signals += (token == call.startedBy) to signal
                JSONObject()
            }
            "GET calls/*/signals" -> {
                val call = call(path[1], user)
                val after = query["after"]?.toLongOrNull() ?: 0L
                // The other side's signals: those the caller's device did not send, for the caller.
                JSONObject().put("signals", JSONArray(call.signals
                    .filter { (fromCaller, signal) -> fromCaller != (user == call.caller) && signal.getLong("id") > after }
                    .map { it.second }))
            }
            else -> fail(404, "Not found.")
        }
    }

    private fun signIn(route: String, body: JSONObject): JSONObject = when (route) {
        "POST auth/request" -> {
            val phone = required(body, "phone")
            if (!phone.matches(Regex("\\+?[0-9]{5,15}"))) fail(422, "Enter a phone number with its country code.")
            val challenge = UUID.randomUUID().toString()
            val code = "%06d".format(random.nextInt(1_000_000))
            challenges[challenge] = phone to code
            outbox[phone] = code
            println("SMS to $phone: your CallBunny code is $code")
            JSONObject().put("challenge_id", challenge)
        }
        "POST auth/verify" -> {
            val (phone, code) = challenges[required(body, "challenge_id")] ?: fail(422, "Request a new code.")
            if (required(body, "code") != code) fail(422, "That code is not right.")
            challenges.remove(body.getString("challenge_id"))
            val name = body.optString("display_name").trim()
            val user = users.firstOrNull { it.phone == phone } ?: User(nextId("u"), phone, name).also(users::add)
            if (name.isNotEmpty()) user.name = name
            val token = UUID.randomUUID().toString()
            sessions[token] = user
            JSONObject().put("token", token)
        }
        else -> fail(404, "Not found.")
    }

    private fun sendMessage(chat: Chat, user: User, body: JSONObject): JSONObject {
        val text = body.optString("body")
        val sticker = body.optString("sticker_id")
        if (text.isBlank() && sticker.isBlank()) fail(422, "The message is empty.")
        // A client_id seen before is a retry of a message already stored.
        if (chat.clientIds.add(required(body, "client_id"))) {
            chat.messages += JSONObject().put("id", ++lastId).put("sender_id", user.id).put("sender_name", user.name)
                .put("body", if (sticker.isBlank()) text else "").put("sticker_id", sticker)
        }
        return JSONObject()
    }

    private fun startCall(user: User, token: String, body: JSONObject): Call {
        val clientId = required(body, "client_id")
        calls.firstOrNull { it.caller == user && it.clientId == clientId }?.let { return it }
        val phone = required(body, "phone")
        val call = when (required(body, "kind")) {
            "app" -> {
                val callee = userWithPhone(phone)
                if (callee == user) fail(422, "You can't call yourself.")
                Call(nextId("k"), "app", user, callee, phone, clientId, token, null)
            }
            "pstn" -> {
                if (!pstnAvailable) fail(403, "Phone calls are not available.")
                if (remainingSeconds(user) <= 0) fail(403, "No calling time is left.")
                if (countries.none { phone.startsWith(it.second) }) fail(422, "Calls to that number are not allowed.")
                val sip = JSONObject().put("host", "sip.service.example").put("port", 5061)
                    .put("username", "cb-${user.id}").put("auth_username", "cb-${user.id}")
                    .put("password", UUID.randomUUID().toString()).put("token", UUID.randomUUID().toString())
                // The stand-in has no phone network: the callee's phone answers at once.
                Call(nextId("k"), "pstn", user, null, phone, clientId, token, sip).apply {
                    status = "accepted"
                    acceptedAt = System.currentTimeMillis()
                }
            }
            else -> fail(422, "Unknown call kind.")
        }
        return call.also(calls::add)
    }

    private fun callJson(call: Call, user: User, token: String): JSONObject {
        val peer = if (user == call.caller) call.callee else call.caller
        return JSONObject().put("id", call.id).put("kind", call.kind).put("status", call.status)
            .put("direction", if (user == call.caller) "outgoing" else "incoming")
            .put("phone", peer?.phone ?: call.phone).put("peer_name", peer?.name.orEmpty())
            .put("can_signal", token == call.startedBy || token == call.acceptedBy)
            .also { if (user == call.caller && call.sip != null) it.put("sip", call.sip) }
    }

    private fun callResult(call: Call, user: User, token: String) = JSONObject().put("call", callJson(call, user, token))

    private fun call(id: String, user: User) =
        calls.firstOrNull { it.id == id && (user == it.caller || user == it.callee) } ?: fail(404, "That call was not found.")

    private fun remainingSeconds(user: User) = allowanceSeconds - calls
        .filter { it.kind == "pstn" && it.caller == user && it.endedAt > 0 }
        .sumOf { ((it.endedAt - it.acceptedAt + 999) / 1_000).toInt() }

    /** A STUN server and a TURN server whose credential is the HMAC of its time-limited username. */
    private fun iceServers(user: User): JSONArray {
        val username = "${System.currentTimeMillis() / 1_000 + 86_400}:${user.id}"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret, "HmacSHA1")) }
        val credential = Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray()))
        return JSONArray()
            .put(JSONObject().put("urls", JSONArray(listOf("stun:stun.service.example:3478"))).put("username", "").put("credential", ""))
            .put(JSONObject().put("urls", JSONArray(listOf("turn:turn.service.example:3478", "turns:turn.service.example:5349")))
                .put("username", username).put("credential", credential))
    }

    private fun person(user: User) = JSONObject().put("id", user.id).put("display_name", user.name).put("phone", user.phone)

    private fun contactsOf(user: User) = contacts[user.id].orEmpty().map { id -> users.first { it.id == id } }

    private fun chat(id: String, user: User) =
        chats.firstOrNull { it.id == id && user.id in it.members } ?: fail(404, "That chat was not found.")

    private fun ownedGroup(id: String, user: User) = chat(id, user).also {
        if (it.kind != "group" || it.members[user.id] != "owner") fail(403, "Only the group's owner can do that.")
    }

    private fun chatJson(chat: Chat, user: User) = JSONObject().put("id", chat.id).put("name", chat.name)
        .put("kind", chat.kind).put("role", chat.members[user.id])
        .put("members", JSONArray(chat.members.map { (id, role) -> person(users.first { it.id == id }).put("role", role) }))
        .also { json -> chat.messages.lastOrNull()?.let { json.put("last_message", JSONObject().put("body", it.getString("body"))) } }

    private fun chatResult(chat: Chat, user: User) = JSONObject().put("chat", chatJson(chat, user))

    private fun userWithPhone(body: JSONObject) = userWithPhone(required(body, "phone"))

    private fun userWithPhone(phone: String) =
        users.firstOrNull { it.phone == phone } ?: fail(404, "No CallBunny user has the number $phone.")

    private fun required(body: JSONObject, name: String) =
        body.optString(name).trim().ifEmpty { fail(422, "The $name is missing.") }

    private fun nextId(prefix: String) = prefix + ++lastId

    private fun fail(status: Int, message: String): Nothing = throw Failure(status, message)
}
