package com.dorvevex.app

/** A row of the `cache` table: one JSON or text value under a key. */
data class CacheEntry(val key: String, val value: String)
