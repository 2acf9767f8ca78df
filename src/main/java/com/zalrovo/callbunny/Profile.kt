/*
 * Groups a person with remaining seconds, countries, ICE servers and phone-call availability.
 */
package com.zalrovo.callbunny

data class Profile(
    val person: Person,
    val remainingSeconds: Int,
    val countries: List<Country>,
    val iceServers: List<IceServer>,
    val pstnAvailable: Boolean,
)
