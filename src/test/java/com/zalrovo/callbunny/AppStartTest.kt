/*
 * Checks with Robolectric that the Application is CallBunnyApp and that MainActivity, taken
 * through setup, is shown with the title CallBunny.
 */
package com.zalrovo.callbunny

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() is CallBunnyApp)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.window.decorView.isShown)
        assertEquals("CallBunny", activity.title)
    }
}
