/*
 * Builds one call from JSON and derives whether it is live, incoming, and who to display.
 */
package com.zalrovo.callbunny

import org.json.JSONObject

data class CallRecord(
    val id: String,
    val kind: String,
    val status: String,
    val direction: String,
    val phone: String,
    val peerName: String,
    val canSignal: Boolean = true,
) {
    /**
     * Only "ringing" or "accepted" count; any other status gives false.
     */
    val available get() = status == "ringing" || status == "accepted"
    val incoming get() = direction == "incoming"
    /**
     * Uses phone when peerName is blank.
     */
    val peer get() = peerName.ifBlank { phone }

    companion object {
        /**
         * Missing id, kind, status or direction throws JSONException; absent phone or peer_name
         * become empty.
         */
        fun from(item: JSONObject) = CallRecord(
            item.getString("id"),
            item.getString("kind"),
            item.getString("status"),
            item.getString("direction"),
            item.optString("phone"),
            item.optString("peer_name"),
            item.optBoolean("can_signal", true),
        )
    }
}
