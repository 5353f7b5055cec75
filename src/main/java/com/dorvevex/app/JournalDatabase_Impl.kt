/*
 * Concrete database behind JournalDatabase. It creates, drops and validates the five tables, sets
 * up the invalidation tracker that drives Flow queries, and lazily builds one instance of each
 * DAO. When Room opens the file, createAllTables runs on a fresh database, and onValidateSchema
 * compares each live table with the expected columns, failing on any difference. onOpen then
 * starts change tracking. The table names in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables must be kept in step; a table left out of the
 * tracker would never trigger Flow updates.
 */
package com.dorvevex.app

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class JournalDatabase_Impl : JournalDatabase() {
  /**
   * lazy builds the DAO on the first journal() call and returns the same object afterward; its
   * default mode is synchronized, so concurrent first calls still share one instance.
   */
  private val _journalDao: Lazy<JournalDao> = lazy {
    JournalDao_Impl(this)
  }

  private val _waterDao: Lazy<WaterDao> = lazy {
    WaterDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 2 must match the @Database version. The first string is the same value written
    // into room_master_table in createAllTables, so the two must change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "0fbc2e31aa81c6dc65975d9be713020f", "9135e2764e9a35cfae0705ab5cf0f949") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // catches is keyed by id alone; serverPayload is the one column here that may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catches` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, `version` INTEGER NOT NULL, `serverPayload` TEXT, `serverKnown` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // outbox is keyed by entityId, so an entity has at most one row; code may be NULL, which
        // is the condition JournalDao.batch selects on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`entityId` TEXT NOT NULL, `operationId` TEXT NOT NULL, `operation` TEXT NOT NULL, `state` TEXT NOT NULL, `code` TEXT, PRIMARY KEY(`entityId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cache` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `navigation_trips` (`id` TEXT NOT NULL, `status` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The composite key of tripId and sequence lets each trip hold one sample per sequence
        // number; speed and course may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `navigation_samples` (`tripId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `segment` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `at` INTEGER NOT NULL, `accuracy` REAL NOT NULL, `speed` REAL, `course` REAL, PRIMARY KEY(`tripId`, `sequence`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps room_master_table at a single row holding this hash, matching
        // the first string passed to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0fbc2e31aa81c6dc65975d9be713020f')")
      }

      // Drops only the five app tables, leaving room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `catches`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `cache`")
        connection.execSQL("DROP TABLE IF EXISTS `navigation_trips`")
        connection.execSQL("DROP TABLE IF EXISTS `navigation_samples`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on this connection, so writes to the tracked tables
        // notify open Flow queries.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before any migration step runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, builds the expected TableInfo from column name, type, not-null flag and
      // primary-key position, then reads the actual one from the connection. At the first mismatch
      // it returns a failure naming the table, the entity class and both descriptions. Success
      // needs all five tables to match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsCatches: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the position within the primary key, where 0 means the column is
        // not part of it; here id is key column 1.
        _columnsCatches.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatches.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatches.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatches.put("serverPayload", TableInfo.Column("serverPayload", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatches.put("serverKnown", TableInfo.Column("serverKnown", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatches: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatches: TableInfo = TableInfo("catches", _columnsCatches, _foreignKeysCatches, _indicesCatches)
        val _existingCatches: TableInfo = read(connection, "catches")
        // Any difference in columns, types, nullability or key order fails validation, e.g. a
        // catches table lacking serverKnown or with payload allowed to be NULL.
        if (!_infoCatches.equals(_existingCatches)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |catches(com.dorvevex.app.LocalCatch).
              | Expected:
              |""".trimMargin() + _infoCatches + """
              |
              | Found:
              |""".trimMargin() + _existingCatches)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("entityId", TableInfo.Column("entityId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("operationId", TableInfo.Column("operationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("code", TableInfo.Column("code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(com.dorvevex.app.PendingOperation).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        val _columnsCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCache.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCache.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCache: TableInfo = TableInfo("cache", _columnsCache, _foreignKeysCache, _indicesCache)
        val _existingCache: TableInfo = read(connection, "cache")
        if (!_infoCache.equals(_existingCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cache(com.dorvevex.app.CacheEntry).
              | Expected:
              |""".trimMargin() + _infoCache + """
              |
              | Found:
              |""".trimMargin() + _existingCache)
        }
        val _columnsNavigationTrips: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNavigationTrips.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNavigationTrips.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNavigationTrips.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNavigationTrips: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNavigationTrips: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNavigationTrips: TableInfo = TableInfo("navigation_trips", _columnsNavigationTrips, _foreignKeysNavigationTrips, _indicesNavigationTrips)
        val _existingNavigationTrips: TableInfo = read(connection, "navigation_trips")
        if (!_infoNavigationTrips.equals(_existingNavigationTrips)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |navigation_trips(com.dorvevex.app.WaterTrip).
              | Expected:
              |""".trimMargin() + _infoNavigationTrips + """
              |
              | Found:
              |""".trimMargin() + _existingNavigationTrips)
        }
        val _columnsNavigationSamples: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNavigationSamples.put("tripId", TableInfo.Column("tripId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // sequence at key position 2, after tripId at 1, mirrors the PRIMARY KEY(tripId, sequence)
        // order used in createAllTables.
        _columnsNavigationSamples.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNavigationSamples.put("segment", TableInfo.Column("segment", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNavigationSamples.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNavigationSamples.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNavigationSamples.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNavigationSamples.put("accuracy", TableInfo.Column("accuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNavigationSamples.put("speed", TableInfo.Column("speed", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNavigationSamples.put("course", TableInfo.Column("course", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNavigationSamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNavigationSamples: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNavigationSamples: TableInfo = TableInfo("navigation_samples", _columnsNavigationSamples, _foreignKeysNavigationSamples, _indicesNavigationSamples)
        val _existingNavigationSamples: TableInfo = read(connection, "navigation_samples")
        if (!_infoNavigationSamples.equals(_existingNavigationSamples)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |navigation_samples(com.dorvevex.app.WaterSample).
              | Expected:
              |""".trimMargin() + _infoNavigationSamples + """
              |
              | Found:
              |""".trimMargin() + _existingNavigationSamples)
        }
        // Reached only when all five tables have matched their expected descriptions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow or view tables exist, so both maps stay empty and the tracker watches just the five
   * named tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "catches", "outbox", "cache", "navigation_trips", "navigation_samples")
  }

  public override fun clearAllTables() {
    // Deletes the rows of all five tables; the false flag says no foreign keys are involved,
    // matching the empty foreign-key sets checked in onValidateSchema.
    super.performClear(false, "catches", "outbox", "cache", "navigation_trips", "navigation_samples")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation reports needing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(JournalDao::class, JournalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WaterDao::class, WaterDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, and createAutoMigrations below likewise returns an empty
   * list.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Both accessors read their lazy field, so repeated calls return the same DAO instance.
   */
  public override fun journal(): JournalDao = _journalDao.value

  public override fun water(): WaterDao = _waterDao.value
}
