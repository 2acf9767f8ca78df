/*
 * Checks that BunnyApi failures reach the caller as ApiError with a status and user text: no token
 * gives 401, and adding an unknown number gives 404, which names that number.
 */
package com.zalrovo.callbunny

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BunnyApiTest : AppTest() {
    @Test
    fun errorsReachTheCallerAsApiErrors() {
        val unsigned = assertThrows(ApiError::class.java) { BunnyApi { null }.contacts() }
        assertEquals(401 to "Sign in to continue.", unsigned.status to unsigned.message)
        val token = token("+441110001", "Ann")
        val unknown = assertThrows(ApiError::class.java) { BunnyApi { token }.addContact("+449999999") }
        assertEquals(404 to "No CallBunny user has the number +449999999.", unknown.status to unknown.message)
    }
}
