/*
 * The host's HTTPS stack, as Android's: the JVM's own HttpURLConnection refuses PATCH, which
 * BunnyApi.rename sends and Android's accepts. android-all carries Android's handler
 * (com.android.okhttp), so the host hands https URLs to it, as Android does.
 */
package com.zalrovo.callbunny.stubs

import com.android.okhttp.HttpsHandler
import java.net.URL

object AndroidHttps {
    /** The factory is set once per JVM; a later call, as from another test, keeps the first. */
    fun install() {
        runCatching { URL.setURLStreamHandlerFactory { if (it == "https") HttpsHandler() else null } }
    }
}
