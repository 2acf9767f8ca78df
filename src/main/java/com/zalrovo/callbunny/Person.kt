/*
 * Holds a contact parsed from JSON, labelled by its name, or by its phone number when the name is
 * blank.
 */
package com.zalrovo.callbunny

import org.json.JSONObject

data class Person(val id: String, val name: String, val phone: String, val role: String) {
    val displayLabel: String get() = if (name.isBlank()) phone else name

    companion object {
        fun from(item: JSONObject) = Person(item.getString("id"), item.optString("display_name"), item.getString("phone"), item.optString("role"))
    }
}
