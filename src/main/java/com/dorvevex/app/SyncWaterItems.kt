/*
 * Every item is applied before the cursor is saved, so if applyDocument throws partway, the stored
 * cursor stays at the previous page.
 */
package com.dorvevex.app

import org.json.JSONObject

// Applies one pulled page and returns its cursor.
suspend fun syncWaterItems(page: JSONObject, dao: JournalDao, water: WaterDao, repo: JournalRepository): Long {
    val items = page.getJSONArray("items"); for (i in 0 until items.length()) applyDocument(dao,water,repo,items.getJSONObject(i))
    val cursor = page.getLong("cursor"); dao.put(CacheEntry("water-sync-cursor", cursor.toString()))
    // The recovery entry survives until the final page, where has_more is false.
    if (!page.getBoolean("has_more")) dao.deleteCache(WATER_RECOVERY)
    return cursor
}
