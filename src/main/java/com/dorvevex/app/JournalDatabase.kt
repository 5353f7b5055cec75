/*
 * Room database at schema version 2 over five entities, giving one DAO for journal data and one
 * for water data.
 */
package com.dorvevex.app

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [LocalCatch::class, PendingOperation::class, CacheEntry::class, WaterTrip::class, WaterSample::class], version = 2)
abstract class JournalDatabase : RoomDatabase() {
    abstract fun journal(): JournalDao
    abstract fun water(): WaterDao
}
