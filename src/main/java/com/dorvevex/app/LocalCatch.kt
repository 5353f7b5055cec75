/*
 * Holds a catch payload with its version and an optional server copy.
 */
package com.dorvevex.app

data class LocalCatch(
    val id: String, val payload: String, val version: Int = 0,
    val serverPayload: String? = null, val serverKnown: Boolean = false,
)
