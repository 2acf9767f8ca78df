/*
 * Immutable sticker value holding an id, title and fallback string.
 */
package com.zalrovo.callbunny

data class BunnySticker(val id: String, val title: String, val fallback: String)
