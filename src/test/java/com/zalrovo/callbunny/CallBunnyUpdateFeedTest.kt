/*
 * Tests CallBunnyUpdateFeed.parse and the offer checks against envelopes built here. payload
 * writes the feed JSON as text, envelope base64-encodes it beside an RSA signature, and parse
 * hands both to the feed together with the test's public key. Each test starts from the default
 * payload and changes a field to show one rule: a good signature gives the offer, tampered or
 * malformed envelopes are refused, expiry must lie ahead within a bound, and a later offer may
 * neither roll back nor swap a published version's APK.
 */
package com.zalrovo.callbunny

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The feed's rules, signed with a key made here: the maker's key is not ours. */
class CallBunnyUpdateFeedTest {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /**
     * In seconds, the unit of expiresAt; the default payload expires one day after this.
     */
    private val now = System.currentTimeMillis() / 1_000

    private fun payload(vararg changes: Pair<String, String>): String {
        val fields = linkedMapOf(
            "schema" to "1", "sequence" to "5", "versionCode" to "3", "minimumVersionCode" to "2",
            "versionName" to "\"1.0.2\"", "apkUrl" to "\"${CallBunnyUpdateFeed.BASE_URL}/CallBunny-1.0.2-Android.apk\"",
            "apkSha256" to "\"${"ab".repeat(32)}\"", "apkBytes" to "1000", "expiresAt" to "${now + 86_400}",
        )
        // Values are raw JSON text, so strings carry their own quotes, and passing 5 in quotes
        // makes sequence a string. An empty value drops the field; a new key goes last, while a
        // changed one keeps its place.
        for ((name, value) in changes) if (value.isEmpty()) fields.remove(name) else fields[name] = value
        return fields.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }
    }

    /** The envelope of [sent], with a signature over [signed]. */
    private fun envelope(sent: String, signed: String = sent): String {
        // Signing signed rather than sent lets a test send one payload under the signature of
        // another.
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private)
            update(signed.toByteArray())
            sign()
        }
        val encoder = Base64.getEncoder()
        return """{"payload":"${encoder.encodeToString(sent.toByteArray())}","signature":"${encoder.encodeToString(signature)}"}"""
    }

    private fun parse(envelope: String) = CallBunnyUpdateFeed.parse(envelope.toByteArray(), keys.public.encoded)

    private fun refused(envelope: String) = assertThrows(RuntimeException::class.java) { parse(envelope) }

    @Test
    fun signedPayloadGivesItsOffer() {
        val offer = parse(envelope(payload()))
        assertEquals(listOf(5L, 3, 2, "1.0.2", 1000L), listOf(offer.sequence, offer.versionCode, offer.minimumVersionCode, offer.versionName, offer.apkBytes))
        assertEquals("${CallBunnyUpdateFeed.BASE_URL}/CallBunny-1.0.2-Android.apk", offer.apkUrl.toString())
    }

    @Test
    fun malformedOrUnsignedFeedsAreRefused() {
        // In order, each of these is refused: a signature over a different payload, an unknown
        // field, a duplicated key, a missing field and a number given as a string.
        refused(envelope(payload("sequence" to "6"), signed = payload()))
        refused(envelope(payload("channel" to "\"beta\"")))
        refused(envelope(payload().replace("{", "{\"schema\":1,")))
        refused(envelope(payload("apkBytes" to "")))
        refused(envelope(payload("sequence" to "\"5\"")))
        // A 2048-bit signature is 256 bytes, so its canonical base64 ends in "==".
        refused(envelope(payload()).replace("==\"}", "\"}"))
        // An apkUrl that names 9.9.9 is refused while versionName stays 1.0.2.
        refused(envelope(payload("apkUrl" to "\"${CallBunnyUpdateFeed.BASE_URL}/CallBunny-9.9.9-Android.apk\"")))
    }

    @Test
    fun expiryMustBeSoonButNotPast() {
        parse(envelope(payload())).requireCurrent(now)
        // An expiry one second past is refused, and so is one 91 days ahead, while the default of
        // one day ahead passes.
        assertThrows(IllegalArgumentException::class.java) { parse(envelope(payload("expiresAt" to "${now - 1}"))).requireCurrent(now) }
        assertThrows(IllegalArgumentException::class.java) { parse(envelope(payload("expiresAt" to "${now + 91 * 86_400}"))).requireCurrent(now) }
    }

    @Test
    fun successorMayNotRollBackOrConflict() {
        val previous = parse(envelope(payload()))
        // The same offer given again passes, and so does one with a higher sequence and version.
        parse(envelope(payload())).requireSuccessorTo(previous)
        parse(envelope(payload("sequence" to "6", "versionCode" to "4", "versionName" to "\"1.0.3\"",
            "apkUrl" to "\"${CallBunnyUpdateFeed.BASE_URL}/CallBunny-1.0.3-Android.apk\""))).requireSuccessorTo(previous)
        // A lower sequence conflicts, and so does the same sequence with a different
        // minimumVersionCode.
        for (conflict in listOf(payload("sequence" to "4"), payload("minimumVersionCode" to "3"))) {
            val error = assertThrows(IllegalArgumentException::class.java) { parse(envelope(conflict)).requireSuccessorTo(previous) }
            assertEquals("The update feed conflicts with an earlier trusted offer", error.message)
        }
        val error = assertThrows(IllegalArgumentException::class.java) {
            // A newer sequence that keeps version 1.0.2 but names a different apkSha256 is refused
            // with its own message.
            parse(envelope(payload("sequence" to "6", "apkSha256" to "\"${"cd".repeat(32)}\""))).requireSuccessorTo(previous)
        }
        assertEquals("A published version points to a different APK", error.message)
    }
}
