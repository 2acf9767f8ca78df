/*
 * Verifies and decodes a signed update manifest. parse bounds the envelope, reads exactly its
 * payload and signature fields, checks the payload with SHA256withRSA against the built-in key,
 * and only then reads and range-checks the payload's fields into an Offer. Both layers go through
 * readFields, which accepts only a flat JSON object with a fixed field set, so malformed or
 * unsigned input throws before an Offer exists. Offer keeps the payload's SHA-256 so
 * requireSuccessorTo can tell a re-served identical offer from a conflicting one. parse applies
 * neither requireCurrent nor requireSuccessorTo.
 */
package com.zalrovo.callbunny

import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.net.URI
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** A single RSA-signed update offer manifest. */
object CallBunnyUpdateFeed {
    const val BASE_URL = "https://vendor.example/downloads/callbunny"
    const val URL = "$BASE_URL/update.json"
    const val PACKAGE = "com.zalrovo.callbunny"
    // Expected SHA-256 digest of the APK certificate.
    const val APK_CERTIFICATE = "21848c660bde64f639b0fbb249a47bb2ff74f952223c9512e945197e226ba5d3"
    /**
     * Byte cap on the whole envelope and also on the decoded payload.
     */
    const val MAX_ENVELOPE = 16_384
    const val MAX_APK = 350_000_000L
    /**
     * 90 days in seconds, 7,776,000.
     */
    private const val VALIDITY_LIMIT = 90L * 24L * 60L * 60L
    /**
     * Base64 of an X.509 encoded RSA public key, decoded as parse's default verifying key.
     */
    private const val FEED_KEY =
        "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA23gmlFfgMOzXgSgwYNCU4aMZfMImLzMl6iPKP5HhB0aztZgvR5Hk7GfPkW6zVeNBjlUQoy5EoQJskp18D29dlZ5Yo5YCh7k4yuPInOLNEIC1g3cqJeOnGVvvZZxopKjsy0v9+M5sHJcV2cxJgNQxm0+z/GFfDJWc+ylsZAA/iz2jPQd74NaDJok1uchB+idw+IWjIUeFyJLGFO62yevhJI5RsMYgxVoLqbX4TtmhtzJYcNNUFKjoGf++SpeyNWreRXUe6tnJxVXFuwLEuxod+tPC+Hgk8TkmQ2fSTgvMgIHZpw2sUPwbIHrvWpKhoCM3CpvCtjFsqymfm4ZBSrntNzRDz163E3g8wVPh+b1TKVitnVsA6jRTA3+rSrbWNZAguP0TUroDMk61sQkBqzzuO2RH0Clq2RncbH830PQEvc9EnVH4GQIyHSBPG073KjycEefG13dghT5XVEzK40UyKVVA0JjTzqKqUIBMA3F8XiCf/yVNLM0DQvUjyqQVDcVdAgMBAAE="

    /**
     * readFields requires each object to contain exactly these names, no more and no fewer.
     */
    private val envelopeFields = setOf("payload", "signature")
    private val metadataText = setOf("versionName", "apkUrl", "apkSha256")
    private val metadataNumbers = setOf("schema", "sequence", "versionCode", "minimumVersionCode", "apkBytes", "expiresAt")

    data class Offer(
        val sequence: Long,
        val versionCode: Int,
        val minimumVersionCode: Int,
        val versionName: String,
        val apkUrl: URI,
        val apkSha256: String,
        val apkBytes: Long,
        val expiresAt: Long,
        private val digest: String,
    ) {
        // True when the installed build is below the offer's minimum, e.g. installed 5 with
        // minimum 7.
        fun requiresUpdate(installedVersion: Int) = installedVersion < minimumVersionCode

        fun requireCurrent(now: Long) {
            // Expiry must be in the future but no more than the limit ahead, so with now 1000 an
            // expiresAt of 7,777,001 fails.
            require(expiresAt > now && expiresAt - now <= VALIDITY_LIMIT) { "Invalid update expiry" }
        }

        /** Rejects offers that roll back or conflict with an earlier trusted offer. */
        fun requireSuccessorTo(previous: Offer) {
            // An equal sequence passes only when the signed payload bytes hashed to the same
            // digest.
            require(
                sequence > previous.sequence ||
                    (sequence == previous.sequence && digest == previous.digest),
            ) { "The update feed conflicts with an earlier trusted offer" }
            require(versionCode >= previous.versionCode)
            require(minimumVersionCode >= previous.minimumVersionCode)
            // A reused versionCode must describe the very same APK in every field.
            if (versionCode == previous.versionCode) {
                require(
                    versionName == previous.versionName &&
                        apkUrl == previous.apkUrl &&
                        apkSha256 == previous.apkSha256 &&
                        apkBytes == previous.apkBytes,
                ) { "A published version points to a different APK" }
            }
        }
    }

    fun parse(
        envelope: ByteArray,
        publicKey: ByteArray = Base64.getDecoder().decode(FEED_KEY),
    ): Offer {
        // The size check runs before any decoding or JSON work.
        require(envelope.size in 1..MAX_ENVELOPE)
        val envelopeObject = readFields(envelope, envelopeFields)
        val payload = decode(envelopeObject.getValue("payload"), MAX_ENVELOPE)
        val signature = decode(envelopeObject.getValue("signature"), 1_024)
        // The key is parsed on every call, so a malformed publicKey throws here.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKey))
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(key)
            update(payload)
        }
        // Verification comes before the payload is read, so no unsigned content is interpreted.
        require(verifier.verify(signature)) { "Invalid update feed signature" }

        val metadata = readFields(payload, metadataText, metadataNumbers)
        // Compared as text, so "01" fails even though it passes the digit check.
        require(metadata.getValue("schema") == "1")
        // readFields allows up to 19 digits, so values beyond Long or Int range throw
        // NumberFormatException here.
        val sequence = metadata.getValue("sequence").toLong()
        val versionCode = metadata.getValue("versionCode").toInt()
        val minimum = metadata.getValue("minimumVersionCode").toInt()
        val apkBytes = metadata.getValue("apkBytes").toLong()
        val expiresAt = metadata.getValue("expiresAt").toLong()
        // minimum must lie between 1 and versionCode inclusive.
        require(sequence > 0 && versionCode > 0 && minimum in 1..versionCode)
        require(apkBytes in 1..MAX_APK && expiresAt > 0)
        val version = metadata.getValue("versionName")
        val digest = metadata.getValue("apkSha256")
        val url = metadata.getValue("apkUrl")
        // Three dot-separated groups of one to four digits, e.g. "2.10.3".
        require(version.matches(Regex("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")))
        require(digest.matches(Regex("[0-9a-f]{64}")))
        // The URL must be exactly the derived one, e.g. version 2.10.3 gives
        // BASE_URL/CallBunny-2.10.3-Android.apk.
        require(url == "$BASE_URL/CallBunny-$version-Android.apk")
        // The last argument is the payload's digest, not the APK's.
        return Offer(sequence, versionCode, minimum, version, URI(url), digest, apkBytes, expiresAt, sha256(payload))
    }

    /** Strict top-level reader: duplicates, wrong shapes, missing or extra fields, and trailing data fail. */
    private fun readFields(
        bytes: ByteArray,
        strings: Set<String>,
        numbers: Set<String> = emptySet(),
    ): Map<String, String> {
        // A fresh decoder reports malformed UTF-8 by throwing rather than substituting characters.
        val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        val result = linkedMapOf<String, String>()
        JsonReader(StringReader(text)).use { reader ->
            reader.setStrictness(Strictness.STRICT)
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                require(!result.containsKey(name)) { "Duplicate update feed value" }
                when (name) {
                    in strings -> require(reader.peek() == JsonToken.STRING)
                    in numbers -> require(reader.peek() == JsonToken.NUMBER)
                    else -> error("Unknown update feed field")
                }
                // nextString also returns the literal text of a NUMBER token.
                val value = reader.nextString()
                // Digits only, so signs, decimals and exponents are rejected.
                if (name in numbers) require(value.matches(Regex("[0-9]{1,19}")))
                result[name] = value
            }
            reader.endObject()
            // Anything after the closing brace fails here.
            require(reader.peek() == JsonToken.END_DOCUMENT)
            // Catches missing fields, since unknown ones already failed above.
            require(result.keys == strings + numbers)
        }
        return result
    }

    private fun decode(value: String, max: Int): ByteArray {
        val result = Base64.getDecoder().decode(value)
        require(result.size in 1..max)
        // The round trip rejects encodings that decode but are not canonical, such as ones with
        // nonzero padding bits.
        require(Base64.getEncoder().encodeToString(result) == value)
        return result
    }

    fun sha256(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /**
     * Two lowercase hex digits per byte, matching the apkSha256 pattern.
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
