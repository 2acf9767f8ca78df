/*
 * Describes an ICE server: its URLs plus the username and credential that go with them.
 */
package com.zalrovo.callbunny

data class IceServer(
    val urls: List<String>,
    val username: String,
    val credential: String
)
