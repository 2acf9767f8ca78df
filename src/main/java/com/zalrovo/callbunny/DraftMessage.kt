/*
 * A closed set of draft message forms: either a text body or a sticker id.
 */
package com.zalrovo.callbunny

sealed interface DraftMessage {
    data class Text(val body: String) : DraftMessage
    data class Sticker(val id: String) : DraftMessage
}
