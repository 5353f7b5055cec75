package com.dorvevex.app

/** Lure size as an inch label and millimetres. */
data class LureSize(val inches: String, val millimetres: Int)
