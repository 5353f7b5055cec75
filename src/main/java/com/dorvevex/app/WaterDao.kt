/*
 * Room data access for trips and their position samples. Flow-returning queries re-emit when their
 * tables change, while the suspend versions read once. The active trip is the most recently
 * started one with no end time.
 */
package com.dorvevex.app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WaterDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(trip: WaterTrip)
    @Query("SELECT * FROM water_trips WHERE id=:id") suspend fun trip(id: String): WaterTrip?
    @Query("SELECT * FROM water_trips WHERE ended_at IS NULL ORDER BY started_at DESC LIMIT 1") fun observeActive(): Flow<WaterTrip?>
    @Query("SELECT * FROM water_trips WHERE ended_at IS NULL ORDER BY started_at DESC LIMIT 1") suspend fun active(): WaterTrip?
    @Query("SELECT * FROM water_trips ORDER BY started_at DESC") fun observeTrips(): Flow<List<WaterTrip>>
    @Query("SELECT * FROM water_trips ORDER BY started_at DESC") suspend fun allTrips(): List<WaterTrip>
    /**
     * Ignores a sample whose key already exists, whereas putSample overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun add(sample: WaterSample)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putSample(sample: WaterSample)
    @Query("SELECT * FROM water_samples WHERE trip_id=:id ORDER BY recorded_at") fun observeSamples(id: String): Flow<List<WaterSample>>
    @Query("SELECT * FROM water_samples WHERE trip_id=:id ORDER BY recorded_at") suspend fun samples(id: String): List<WaterSample>
    /**
     * Pages samples 1200 at a time in recorded order; pass offset 0, 1200, 2400 and so on until a
     * short page comes back.
     */
    @Query("SELECT * FROM water_samples WHERE trip_id=:id ORDER BY recorded_at LIMIT 1200 OFFSET :offset") suspend fun sampleChunk(id: String, offset: Int): List<WaterSample>
    /**
     * Looks a sample up by trip and sequence number; null when absent.
     */
    @Query("SELECT * FROM water_samples WHERE trip_id=:id AND sequence=:sequence") suspend fun sample(id: String, sequence: Long): WaterSample?
    @Query("SELECT * FROM water_samples WHERE trip_id=:id ORDER BY recorded_at DESC LIMIT 1") suspend fun last(id: String): WaterSample?
    @Query("DELETE FROM water_trips WHERE id=:id") suspend fun deleteTrip(id: String)
    /**
     * Removes samples by trip_id; deleteTrip's query touches only water_trips.
     */
    @Query("DELETE FROM water_samples WHERE trip_id=:id") suspend fun deleteSamples(id: String)
}
