package com.zalrovo.callbunny

import org.json.JSONArray
import org.json.JSONObject

/**
 * A later pair with the same key overwrites an earlier one.
 */
fun json(vararg fields: Pair<String, Any?>): JSONObject {
    val result = JSONObject()
    for ((key, value) in fields) result.put(key, value)
    return result
}

/** The objects of this array, or an empty list when the array is absent. */
fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return List(length()) { getJSONObject(it) }
}
