package com.zalrovo.callbunny

import org.json.JSONObject

/** The SIP details of one phone call. */
data class SipGrant(
    val host: String,
    val port: Int,
    val username: String,
    val authUsername: String,
    val password: String,
    val token: String,
) {
    companion object {
        /**
         * Any missing field throws JSONException.
         */
        fun from(item: JSONObject) = SipGrant(
            item.getString("host"),
            item.getInt("port"),
            item.getString("username"),
            item.getString("auth_username"),
            item.getString("password"),
            item.getString("token"),
        )
    }
}
