package com.zalrovo.callbunny

import android.content.Context

/**
 * Keeps the bearer token in the app's private preferences, so a sign-in survives a restart.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("callbunny-session", Context.MODE_PRIVATE)

    fun read(): String? = prefs.getString(TOKEN, null)

    fun save(token: String) {
        prefs.edit().putString(TOKEN, token).apply()
    }

    fun clear() {
        prefs.edit().remove(TOKEN).apply()
    }

    private companion object {
        const val TOKEN = "token"
    }
}
