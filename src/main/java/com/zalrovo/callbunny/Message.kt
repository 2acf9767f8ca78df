/*
 * Holds one chat message parsed from JSON, where sender name and sticker id become empty text when
 * absent and all other fields are required.
 */
package com.zalrovo.callbunny

import org.json.JSONObject

data class Message(val cursor: Long, val senderId: String, val senderName: String, val body: String, val stickerId: String) {
    companion object {
        fun from(item: JSONObject) = Message(item.getLong("id"), item.getString("sender_id"), item.optString("sender_name"), item.getString("body"), item.optString("sticker_id"))
    }
}
