/*
 * Drives app.calls against the shared test service. A call ringing on two of Ann's devices closes
 * on this one when the other device answers, and a dialled call ends with an interrupted notice
 * after the service is closed.
 */
package com.zalrovo.callbunny

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CallRuntimeTest : AppTest() {
    @Test
    fun callAnsweredOnAnotherDeviceCloses() {
        app.saveToken(token("+441110001", "Ann"))
        val otherDevice = device(token("+441110001", "Ann"))
        val bob = device(token("+441110002", "Bob"))
        app.calls.setForeground(true)
        bob.dial("app", "+441110001")
        until { app.calls.incoming && otherDevice.incoming }
        // Answering on the other device must clear the record here and leave the
        // answered-elsewhere notice.
        otherDevice.accept()
        until { app.calls.record == null }
        assertEquals("Answered on another device", app.calls.notice)
    }

    @Test
    fun fourFailedPollsEndTheCall() {
        token("+441110002", "Bob")
        app.saveToken(token("+441110001", "Ann"))
        app.calls.dial("app", "+441110002")
        until { app.calls.record != null }
        service.close()
        until { app.calls.record == null }
        assertEquals("The connection was interrupted.", app.calls.notice)
    }
}
