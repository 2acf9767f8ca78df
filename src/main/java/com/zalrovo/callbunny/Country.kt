/*
 * Pairs a country's name with its prefix, both kept as plain strings.
 */
package com.zalrovo.callbunny

data class Country(
    val name: String,
    val prefix: String
)
