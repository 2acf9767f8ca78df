/*
 * Contract for a call's media controls; signal defaults to ignoring every message.
 */
package com.zalrovo.callbunny

import org.json.JSONException
import org.json.JSONObject

interface CallMedia {
    fun mute(value: Boolean)
    fun speaker(value: Boolean)
    @Throws(JSONException::class)
    fun signal(kind: String, data: JSONObject) = Unit
    fun close()
}
