package com.dorvevex.app

import kotlin.jvm.internal.Ref
import org.json.JSONObject

suspend fun syncWaterItems(first: Ref.ObjectRef<JSONObject>, cursor: Ref.LongRef, dao: JournalDao, water: WaterDao, repo: JournalRepository) {
    val items = first.element.getJSONArray("items"); for (i in 0 until items.length()) applyDocument(dao,water,repo,items.getJSONObject(i))
    // The cursor is saved only after every item applies, so a failure refetches this page.
    cursor.element = first.element.getLong("cursor"); dao.put(CacheEntry("water-sync-cursor", cursor.element.toString()))
    // Recovery is cleared only on the final page.
    if (!first.element.getBoolean("has_more")) dao.deleteCache("water-recovery")
}
