/*
 * Keeps the bearer token in memory, loads it from SessionStore on startup and gives BunnyApi a
 * lambda returning its current value; saveToken and forgetToken update memory and store together.
 */
package com.zalrovo.callbunny

import android.app.Application

class CallBunnyApp : Application() {
    /**
     * Volatile so a token written here is visible to the api's lambda read on another thread.
     */
    @Volatile
    internal var bearer: String? = null
        private set

    private val session by lazy { SessionStore(this) }
    internal val api = BunnyApi { bearer }
    internal val calls by lazy { CallRuntime(this, api) }

    override fun onCreate() {
        super.onCreate()
        bearer = session.read()
    }

    internal fun saveToken(token: String) {
        session.save(token)
        bearer = token
    }

    internal fun forgetToken() {
        bearer = null
        session.clear()
        calls.close()
    }
}
