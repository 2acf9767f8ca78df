/*
 * Wraps the CallBunny HTTPS JSON API: each public method builds a path and optional JSON body,
 * sends it through the private request function, and maps the reply into the app's model types.
 * request adds the version header and, unless told otherwise, a bearer token from the supplied
 * function, and turns any non-2xx reply into an ApiError. Only requestCode and verify run
 * unauthenticated. Each call blocks its thread until the reply is read.
 */
package com.zalrovo.callbunny

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BunnyApi(private val token: () -> String?) {
    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        authenticate: Boolean = true
    ): JSONObject {
        // The path is appended after /api/v1 as given, so callers encode ids themselves, as
        // chatPath and callPath do.
        val connection = URL("${BuildConfig.API_ORIGIN}/api/v1$path").openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx reply falls into the error branch below.
            connection.instanceFollowRedirects = false
            // Up to 8 s to connect and 12 s between reads; expiry raises SocketTimeoutException,
            // which startCall retries once.
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-CallBunny-Android-Version-Code", BuildConfig.VERSION_CODE.toString())
            if (authenticate) {
                // With no token the call fails as a 401 before any bytes are sent.
                val value = token() ?: throw ApiError(401, "Sign in to continue.")
                connection.setRequestProperty("Authorization", "Bearer $value")
            }
            if (body != null) {
                val payload = body.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The declared length is the UTF-8 byte count, not the character count.
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
            }
            val status = connection.responseCode
            // Error replies come from errorStream, which can be null; the body then stays empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val bytes = ByteArrayOutputStream()
            stream?.use { input ->
                val buffer = ByteArray(16_384)
                // Responses are capped at 2 MiB.
                while (true) {
                    val read = input.read(buffer).takeIf { it >= 0 } ?: break
                    // Checked before writing: with 2,090,000 bytes held, a further 16,384-byte
                    // read would reach 2,106,384 and abort.
                    if (bytes.size() + read > 2_097_152) throw IOException("The server returned too much data.")
                    bytes.write(buffer, 0, read)
                }
            }
            val text = bytes.toString(Charsets.UTF_8.name())
            if (status !in 200..299) {
                // An empty or unparseable error body yields null here, so the generic message is
                // used.
                val parsed = runCatching { JSONObject(text) }.getOrNull()
                // A missing message gives an empty string, which the blank check replaces; long
                // ones are cut to 200 characters first.
                val message = parsed?.optString("message")
                    ?.take(200)
                    ?.takeIf { it.isNotBlank() }
                    ?: "CallBunny could not complete the request. Try again."
                throw ApiError(status, message)
            }
            // An empty 2xx body becomes an empty object, so methods that ignore the reply still
            // succeed.
            return if (text.isEmpty()) JSONObject() else JSONObject(text)
        } finally {
            // Runs on every path, including the size-limit and ApiError throws.
            connection.disconnect()
        }
    }

    private fun chatPath(id: String) = "/chats/" + Uri.encode(id)

    /**
     * Returns the challenge id that verify sends back with the code.
     */
    fun requestCode(phone: String): String = request(
        "POST", "/auth/request", json("phone" to phone), authenticate = false
    ).getString("challenge_id")

    fun verify(challenge: String, code: String, name: String): String = request(
        "POST", "/auth/verify", json("challenge_id" to challenge, "code" to code).also {
            if (name.isNotBlank()) it.put("display_name", name)
        }, authenticate = false
    ).getString("token")

    /**
     * user and remaining_seconds are required and throw JSONException when absent; the country and
     * ICE server arrays fall back to empty lists, and missing username, credential or
     * pstn_available become empty strings or false.
     */
    fun profile(): Profile {
        val root = request("GET", "/me")
        return Profile(
            root.getJSONObject("user").let(Person::from),
            root.getInt("remaining_seconds"),
            root.optJSONArray("allowed_countries").objects()
                .map { Country(it.getString("name"), it.getString("calling_code")) },
            root.optJSONArray("ice_servers").objects().map { server ->
                IceServer(
                    server.getJSONArray("urls").let { urls -> List(urls.length(), urls::getString) },
                    server.optString("username"),
                    server.optString("credential")
                )
            },
            root.optBoolean("pstn_available")
        )
    }

    fun logout() {
        request("POST", "/auth/logout", JSONObject())
    }

    fun contacts(): List<Person> = request("GET", "/contacts")
        .optJSONArray("contacts")
        .objects()
        .map(Person::from)

    fun addContact(phone: String): Person = Person.from(
        request("POST", "/contacts", json("phone" to phone)).getJSONObject("contact")
    )

    fun removeContact(id: String) {
        request("DELETE", "/contacts/${Uri.encode(id)}")
    }

    fun chats(): List<Chat> = request("GET", "/chats")
        .optJSONArray("chats")
        .objects()
        .map(Chat::from)

    fun chat(id: String): Chat = Chat.from(request("GET", chatPath(id)).getJSONObject("chat"))

    fun direct(phone: String): Chat = Chat.from(
        request("POST", "/chats/direct", json("phone" to phone)).getJSONObject("chat")
    )

    fun group(name: String, phones: List<String>): Chat = Chat.from(
        request("POST", "/chats", json("name" to name, "member_phones" to JSONArray(phones))).getJSONObject("chat")
    )

    fun rename(id: String, name: String) {
        request("PATCH", chatPath(id), json("name" to name))
    }

    fun addMember(id: String, phone: String) {
        request("POST", "${chatPath(id)}/members", json("phone" to phone))
    }

    fun removeMember(id: String, person: String) {
        request("DELETE", "${chatPath(id)}/members/${Uri.encode(person)}")
    }

    fun deleteGroup(id: String) {
        request("DELETE", chatPath(id))
    }

    fun messages(id: String, after: Long): List<Message> =
        request("GET", "${chatPath(id)}/messages?after=$after")
            .optJSONArray("messages")
            .objects()
            .map(Message::from)

    fun sendMessage(id: String, message: DraftMessage, clientId: String) {
        val body = when (message) {
            is DraftMessage.Text -> json("body" to message.body, "client_id" to clientId)
            is DraftMessage.Sticker -> json("sticker_id" to message.id, "client_id" to clientId)
        }
        request("POST", "${chatPath(id)}/messages", body)
    }

    fun calls(activeOnly: Boolean = false): List<CallRecord> =
        request("GET", if (activeOnly) "/calls?active=1" else "/calls")
            .optJSONArray("calls")
            .objects()
            .map(CallRecord::from)

    @Throws(JSONException::class)
    fun call(id: String): CallRecord = CallRecord.from(request("GET", callPath(id)).getJSONObject("call"))

    @Throws(IOException::class, JSONException::class)
    fun startCall(kind: String, phone: String): Pair<CallRecord, SipGrant?> {
        // One client_id is made per startCall and reused if the request is sent again.
        val body = json("kind" to kind, "phone" to phone, "client_id" to UUID.randomUUID().toString())
        val response = try {
            request("POST", "/calls", body)
        } catch (error: SocketTimeoutException) {
            request("POST", "/calls", body)
        }
        val callJson = response.getJSONObject("call")
        val call = CallRecord.from(callJson)
        // Only calls of kind pstn carry SIP details; other kinds return a null grant.
        if (call.kind != "pstn") return call to null
        return try {
            call to callJson.getJSONObject("sip").let(SipGrant::from)
        } catch (error: Exception) {
            // A pstn call without valid sip data is ended on the server first, ignoring any error
            // from that, and then reported as an IOException.
            runCatching { finishCall(call.id, "end") }
            throw IOException("CallBunny did not receive valid details to connect this call.")
        }
    }

    @Throws(JSONException::class)
    fun acceptCall(id: String): CallRecord =
        CallRecord.from(request("POST", "${callPath(id)}/accept", JSONObject()).getJSONObject("call"))

    fun finishCall(id: String, action: String) {
        // action becomes the last path segment unencoded, as with startCall's end:
        // /calls/{id}/end.
        request("POST", "${callPath(id)}/$action", JSONObject())
    }

    fun sendSignal(id: String, kind: String, data: JSONObject) {
        request("POST", "${callPath(id)}/signal", json("kind" to kind, "data" to data))
    }

    /**
     * Signals after the cursor are returned as raw JSON objects for the caller to interpret.
     */
    fun signals(id: String, cursor: Long): List<JSONObject> =
        request("GET", "${callPath(id)}/signals?after=$cursor").optJSONArray("signals").objects()

    private fun callPath(id: String) = "/calls/${Uri.encode(id)}"
}

/**
 * Builds an object in argument order; a later duplicate key overwrites an earlier one, and with
 * Android's org.json a null value leaves the key out.
 */
fun json(vararg fields: Pair<String, Any?>): JSONObject {
    val result = JSONObject()
    for ((key, value) in fields) result.put(key, value)
    return result
}

/** The objects of this array, or an empty list when the array is absent. */
fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // Throws JSONException if any element is not an object.
    return List(length()) { getJSONObject(it) }
}
