/*
 * Holds one session: its owner, nickname, device, and access and refresh values.
 */
package com.dorvevex.app

data class Session(
    val owner: String,
    val nickname: String,
    val device: String,
    val access: String,
    val refresh: String,
)
