/*
 * Holds a chat parsed from JSON and picks a title for a given user from its kind, name and
 * members.
 */
package com.zalrovo.callbunny

import org.json.JSONObject

data class Chat(
    val id: String,
    val name: String,
    val kind: String,
    val role: String,
    val members: List<Person>,
    val lastMessage: String
) {
    val isGroup: Boolean get() = kind == "group"

    /**
     * Returns the first member whose id is not userId, or null when every member matches or the
     * list is empty.
     */
    fun peer(userId: String): Person? = members.firstOrNull { it.id != userId }

    fun title(userId: String): String {
        if (isGroup) return name.ifBlank { "Group" }
        val peer = peer(userId)
        return peer?.displayLabel ?: name.ifBlank { "Direct chat" }
    }

    companion object {
        /**
         * A missing id or kind throws, while an absent name, role or last message body becomes
         * empty.
         */
        fun from(item: JSONObject) = Chat(
            id = item.getString("id"),
            name = item.optString("name"),
            kind = item.getString("kind"),
            role = item.optString("role"),
            members = item.optJSONArray("members").objects().map { Person.from(it) },
            lastMessage = item.optJSONObject("last_message")?.optString("body") ?: ""
        )
    }
}
