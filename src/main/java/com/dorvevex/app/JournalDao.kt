/*
 * Room queries over three tables: catches, the outbox of pending operations, and a key-value
 * cache. The cache groups records by key prefix, such as waypoint:, waypointServer: or
 * advisorSession:. Queries that return Flow emit again whenever their table changes, while suspend
 * queries read once. Every insert uses REPLACE, so writing a row whose primary key already exists
 * overwrites it.
 */
package com.dorvevex.app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface JournalDao {
    /**
     * Ordered by the payload text in descending order, not by version or id, so the list order
     * follows the stored text.
     */
    @Query("SELECT * FROM catches ORDER BY payload DESC") fun observeCatches(): Flow<List<LocalCatch>>
    @Query("SELECT * FROM catches") suspend fun allCatches(): List<LocalCatch>
    /**
     * Returns null when no catch has that id.
     */
    @Query("SELECT * FROM catches WHERE id = :id") suspend fun findCatch(id: String): LocalCatch?
    @Query("SELECT * FROM outbox ORDER BY operationId") fun observeQueue(): Flow<List<PendingOperation>>
    @Query("SELECT * FROM outbox ORDER BY operationId") suspend fun allOperations(): List<PendingOperation>
    /**
     * Only operations whose code is still NULL, in operationId order, make up the next batch.
     */
    @Query("SELECT * FROM outbox WHERE code IS NULL ORDER BY operationId") suspend fun batch(): List<PendingOperation>
    /**
     * entityId is the outbox primary key, so each entity holds at most one operation, and
     * put(PendingOperation) replaces the earlier one.
     */
    @Query("SELECT * FROM outbox WHERE entityId = :id") suspend fun operation(id: String): PendingOperation?
    @Query("SELECT `value` FROM cache WHERE `key` = :key") fun observeCache(key: String): Flow<String?>
    @Query("SELECT `value` FROM cache WHERE `key` = :key") suspend fun cache(key: String): String?
    @Query("SELECT * FROM cache WHERE `key` LIKE :prefix || '%' ORDER BY `key`") suspend fun cachePrefix(prefix: String): List<CacheEntry>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(value: LocalCatch)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(value: PendingOperation)
    @Query("DELETE FROM catches WHERE id = :id") suspend fun deleteCatch(id: String)
    @Query("DELETE FROM outbox WHERE entityId = :id") suspend fun deleteOperation(id: String)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(value: CacheEntry)
    @Query("DELETE FROM cache WHERE `key` = :key") suspend fun deleteCache(key: String)
    @Query("DELETE FROM cache WHERE `key` LIKE :prefix || '%'") suspend fun deleteCachePrefix(prefix: String)
    @Query("SELECT * FROM cache WHERE `key` LIKE 'waterLibrary:%' ORDER BY `key`") suspend fun waterLibrary(): List<CacheEntry>
    /**
     * Same key set as waterLibrary, minus any key containing :tideDay:.
     */
    @Query("SELECT * FROM cache WHERE `key` LIKE 'waterLibrary:%' AND `key` NOT LIKE '%:tideDay:%' ORDER BY `key`") suspend fun waterDeletions(): List<CacheEntry>
    /**
     * Also pulls in map activity water layer keys, so one stream covers library and layer rows;
     * rows come in descending key order.
     */
    @Query("SELECT * FROM cache WHERE `key` = 'waterLibrary:index' OR `key` LIKE 'waterLibrary:%' OR `key` LIKE 'map:activity%layers:water%' ORDER BY `key` DESC") fun observeWaterLibrary(): Flow<List<CacheEntry>>
    @Query("SELECT * FROM cache WHERE `key` = 'waterRecovery:backup' OR `key` = 'waterRecovery:groundTruth' ORDER BY `key`") fun observeWaterRecovery(): Flow<List<CacheEntry>>
    @Query("SELECT * FROM cache WHERE `key` LIKE 'waterRecoverySeen:%' ORDER BY `key`") fun observeWaterRecoveryDocuments(): Flow<List<CacheEntry>>
    /**
     * Clears every marker that observeWaterRecoveryDocuments watches, so that Flow then emits an
     * empty list.
     */
    @Query("DELETE FROM cache WHERE `key` LIKE 'waterRecoverySeen:%'") suspend fun clearRecoverySeen()
    @Query("SELECT * FROM cache WHERE `key` LIKE 'waypointServer:%' ORDER BY `key`") fun observeWaypointServers(): Flow<List<CacheEntry>>
    @Query("SELECT * FROM cache WHERE `key` LIKE 'waypointServer:%' ORDER BY `key`") suspend fun allWaypointServers(): List<CacheEntry>
    @Query("SELECT * FROM cache WHERE `key` LIKE 'waypoint:%' ORDER BY `key`") fun observeWaypoints(): Flow<List<CacheEntry>>
    @Query("SELECT * FROM cache WHERE `key` LIKE 'waypoint:%' ORDER BY `key`") suspend fun allWaypoints(): List<CacheEntry>
    @Query("SELECT * FROM cache WHERE `key` LIKE 'advisorSession:%' ORDER BY `key`") fun observeAdvisorSessions(): Flow<List<CacheEntry>>
    @Query("SELECT * FROM cache WHERE `key` LIKE 'advisorSession:%' ORDER BY `key`") suspend fun advisorSessions(): List<CacheEntry>
}
