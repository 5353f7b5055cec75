/*
 * Maps three SQLite tables, catches, outbox and cache, to LocalCatch, PendingOperation and
 * CacheEntry objects through Room, as the JournalDao implementation. Writes go through one upsert
 * adapter per table, built once in init and shared by the three put overloads. Deletes and all
 * reads prepare a statement per call, bind their arguments, step through rows and close the
 * statement in finally. One-shot reads run read-only outside a transaction, while put and the
 * delete methods run read-write inside one. The observe methods wrap the same kind of query in
 * Room flows that re-run whenever their named table is invalidated by a write.
 */
package com.dorvevex.app

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds only the database handle and three adapters, so every call reaches SQLite through __db and
 * no rows are kept in memory between calls.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class JournalDao_Impl(
  private val __db: RoomDatabase,
) : JournalDao {
  /**
   * Writes LocalCatch rows: it tries the INSERT first and, when that fails on a uniqueness
   * conflict, runs the UPDATE matched by id. Putting an existing id overwrites all five columns
   * rather than adding a second row.
   */
  private val __upsertAdapterOfLocalCatch: EntityUpsertAdapter<LocalCatch>

  /**
   * Same insert-then-update scheme for outbox, with the fallback update matched on entityId.
   */
  private val __upsertAdapterOfPendingOperation: EntityUpsertAdapter<PendingOperation>

  /**
   * Same scheme for cache, matched on key, which makes put(CacheEntry) a set-or-replace of one
   * key's value.
   */
  private val __upsertAdapterOfCacheEntry: EntityUpsertAdapter<CacheEntry>
  /**
   * Builds the three adapters eagerly. Each pairs an insert statement with an update statement,
   * and each bind method must follow the placeholder order of its own SQL text.
   */
  init {
    this.__upsertAdapterOfLocalCatch = EntityUpsertAdapter<LocalCatch>(object :
        EntityInsertAdapter<LocalCatch>() {
      // Columns are listed explicitly, so bind must supply values in exactly this order: id,
      // payload, version, serverPayload, serverKnown.
      protected override fun createQuery(): String = "INSERT INTO `catches` (`id`,`payload`,`version`,`serverPayload`,`serverKnown`) VALUES (?,?,?,?,?)"

      // Placeholder indices start at 1, and each index matches the position of its ? in
      // createQuery.
      protected override fun bind(statement: SQLiteStatement, entity: LocalCatch) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        // version is an Int widened to SQLite's 64-bit integer. The readers narrow it back with
        // toInt, which is lossless for any value written here.
        statement.bindLong(3, entity.version.toLong())
        val _tmpServerPayload: String? = entity.serverPayload
        // serverPayload is the only nullable column of this entity, so it needs an explicit
        // bindNull because bindText takes a non-null String.
        if (_tmpServerPayload == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpServerPayload)
        }
        // SQLite has no boolean type, so serverKnown is stored as 1 or 0. The readers treat any
        // nonzero value as true.
        statement.bindLong(5, if (entity.serverKnown) 1L else 0L)
      }
    }, object : EntityDeleteOrUpdateAdapter<LocalCatch>() {
      // The SET list rewrites id too, but with the same value the WHERE clause uses, so the row
      // keeps its identity.
      protected override fun createQuery(): String = "UPDATE `catches` SET `id` = ?,`payload` = ?,`version` = ?,`serverPayload` = ?,`serverKnown` = ? WHERE `id` = ?"

      // Indices 1 to 5 repeat the insert binding for the SET list, and index 6 is added for the
      // WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: LocalCatch) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindLong(3, entity.version.toLong())
        val _tmpServerPayload: String? = entity.serverPayload
        if (_tmpServerPayload == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpServerPayload)
        }
        statement.bindLong(5, if (entity.serverKnown) 1L else 0L)
        // The WHERE placeholder takes the entity's own id, so the update touches only the row
        // sharing that id.
        statement.bindText(6, entity.id)
      }
    })
    this.__upsertAdapterOfPendingOperation = EntityUpsertAdapter<PendingOperation>(object :
        EntityInsertAdapter<PendingOperation>() {
      // The outbox insert lists all five columns. code is the nullable one and gets bindNull when
      // it is absent.
      protected override fun createQuery(): String = "INSERT INTO `outbox` (`entityId`,`operationId`,`operation`,`state`,`code`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingOperation) {
        statement.bindText(1, entity.entityId)
        statement.bindText(2, entity.operationId)
        statement.bindText(3, entity.operation)
        statement.bindText(4, entity.state)
        val _tmpCode: String? = entity.code
        if (_tmpCode == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCode)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<PendingOperation>() {
      // The WHERE clause keys the overwrite on entityId, not operationId, so a put that falls back
      // to this update also replaces that row's operationId.
      protected override fun createQuery(): String = "UPDATE `outbox` SET `entityId` = ?,`operationId` = ?,`operation` = ?,`state` = ?,`code` = ? WHERE `entityId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PendingOperation) {
        statement.bindText(1, entity.entityId)
        statement.bindText(2, entity.operationId)
        statement.bindText(3, entity.operation)
        statement.bindText(4, entity.state)
        val _tmpCode: String? = entity.code
        if (_tmpCode == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCode)
        }
        // Binds entityId again for the WHERE clause, at index 6 after the five SET placeholders.
        statement.bindText(6, entity.entityId)
      }
    })
    this.__upsertAdapterOfCacheEntry = EntityUpsertAdapter<CacheEntry>(object :
        EntityInsertAdapter<CacheEntry>() {
      // cache has only key and value, and both are bound as text with no null branch.
      protected override fun createQuery(): String = "INSERT INTO `cache` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CacheEntry) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }, object : EntityDeleteOrUpdateAdapter<CacheEntry>() {
      // Re-binding key in SET changes nothing, because it equals the WHERE key bound at index 3.
      protected override fun createQuery(): String = "UPDATE `cache` SET `key` = ?,`value` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CacheEntry) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
        statement.bindText(3, entity.key)
      }
    })
  }

  /**
   * The arguments false, true mean a read-write connection inside a transaction, so the insert
   * attempt and any fallback update commit together.
   */
  public override suspend fun put(value: LocalCatch): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLocalCatch.upsert(_connection, value)
  }

  /**
   * Same transactional upsert for outbox rows. observeQueue, the flow watching outbox, re-runs
   * after it commits.
   */
  public override suspend fun put(value: PendingOperation): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPendingOperation.upsert(_connection, value)
  }

  /**
   * Writing any cache key invalidates the whole cache table. Every cache-backed flow in this class
   * then re-queries, even those whose pattern does not match the written key.
   */
  public override suspend fun put(value: CacheEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCacheEntry.upsert(_connection, value)
  }

  /**
   * Returns every cache row whose key starts with prefix, compared character by character with the
   * default binary comparison. For prefix "waypoint:" (9 characters), key "waypoint:7" gives
   * substr(key,1,9) = "waypoint:" and is returned, but "Waypoint:7" is not. There is no ORDER BY,
   * so row order is unspecified.
   */
  public override suspend fun cachePrefix(prefix: String): List<CacheEntry> {
    // Literal prefix match on the key, without LIKE wildcard handling
    val _sql: String = "SELECT * FROM cache WHERE substr(`key`, 1, length(?)) = ?"
    // The arguments true, false mean a read-only connection with no explicit transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same prefix is bound twice because the SQL uses it in two places: once inside
        // length() and once as the comparison value.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        // Looks up result columns by name and throws if key or value is missing, which ties this
        // reader to the cache schema.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CacheEntry> = mutableListOf()
        // Each step advances one row. When nothing matches, the method returns an empty list, not
        // null.
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CacheEntry(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or getText
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the cache rows whose key starts with water-recovery-candidate: and re-queries on every
   * cache write. By default SQLite's LIKE ignores ASCII case, unlike the substr match in
   * cachePrefix, and the rows have no declared order.
   */
  public override fun observeWaterRecovery(): Flow<List<CacheEntry>> {
    val _sql: String = "SELECT * FROM cache WHERE `key` LIKE 'water-recovery-candidate:%'"
    // The argument false means the query runs outside a transaction, and arrayOf("cache") names
    // the table whose invalidation triggers a new emission.
    return createFlow(__db, false, arrayOf("cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CacheEntry(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same as observeWaterRecovery, but for the water-recovery-document: namespace. The two patterns
   * part after water-recovery-, so neither matches the other's keys.
   */
  public override fun observeWaterRecoveryDocuments(): Flow<List<CacheEntry>> {
    val _sql: String = "SELECT * FROM cache WHERE `key` LIKE 'water-recovery-document:%'"
    return createFlow(__db, false, arrayOf("cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CacheEntry(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of two namespaces together: a row is returned when its key starts with
   * water-route: or water-offline:. A single SELECT yields each matching row once.
   */
  public override suspend fun waterLibrary(): List<CacheEntry> {
    val _sql: String = "SELECT * FROM cache WHERE `key` LIKE 'water-route:%' OR `key` LIKE 'water-offline:%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CacheEntry(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the water-delete: rows present at call time. Unlike the observe methods, it does not
   * follow later writes.
   */
  public override suspend fun waterDeletions(): List<CacheEntry> {
    val _sql: String = "SELECT * FROM cache WHERE `key` LIKE 'water-delete:%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CacheEntry(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of waterLibrary with the identical pattern, so the two SQL strings have to change
   * together.
   */
  public override fun observeWaterLibrary(): Flow<List<CacheEntry>> {
    val _sql: String = "SELECT * FROM cache WHERE `key` LIKE 'water-route:%' OR `key` LIKE 'water-offline:%'"
    return createFlow(__db, false, arrayOf("cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CacheEntry(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every catches row in unspecified order. observeCatches returns the same columns sorted
   * by id.
   */
  public override suspend fun allCatches(): List<LocalCatch> {
    val _sql: String = "SELECT * FROM catches"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfServerPayload: Int = getColumnIndexOrThrow(_stmt, "serverPayload")
        val _columnIndexOfServerKnown: Int = getColumnIndexOrThrow(_stmt, "serverKnown")
        val _result: MutableList<LocalCatch> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalCatch
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpVersion: Int
          // version is read as a 64-bit integer and narrowed to Int for LocalCatch.
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpServerPayload: String?
          if (_stmt.isNull(_columnIndexOfServerPayload)) {
            _tmpServerPayload = null
          } else {
            _tmpServerPayload = _stmt.getText(_columnIndexOfServerPayload)
          }
          val _tmpServerKnown: Boolean
          // Any nonzero stored value maps to true, and put only ever writes 1 or 0.
          _tmpServerKnown = _stmt.getLong(_columnIndexOfServerKnown).toInt() != 0
          _item = LocalCatch(_tmpId,_tmpPayload,_tmpVersion,_tmpServerPayload,_tmpServerKnown)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every outbox row in unspecified order, whatever its state. batch is the filtered and
   * capped variant.
   */
  public override suspend fun allOperations(): List<PendingOperation> {
    val _sql: String = "SELECT * FROM outbox"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _result: MutableList<PendingOperation> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingOperation
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpCode: String?
          if (_stmt.isNull(_columnIndexOfCode)) {
            _tmpCode = null
          } else {
            _tmpCode = _stmt.getText(_columnIndexOfCode)
          }
          _item = PendingOperation(_tmpEntityId,_tmpOperationId,_tmpOperation,_tmpState,_tmpCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the rows in the advisor-v2-session: namespace at call time. The hyphens and digit in the
   * pattern are literal, because only % and _ are LIKE wildcards.
   */
  public override suspend fun advisorSessions(): List<CacheEntry> {
    val _sql: String = "SELECT * FROM cache WHERE `key` LIKE 'advisor-v2-session:%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CacheEntry(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of advisorSessions. It re-emits after any cache write, not only after writes to
   * session keys.
   */
  public override fun observeAdvisorSessions(): Flow<List<CacheEntry>> {
    val _sql: String = "SELECT * FROM cache WHERE `key` LIKE 'advisor-v2-session:%'"
    return createFlow(__db, false, arrayOf("cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CacheEntry(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns waypoint: rows only and excludes the waypoint-server: namespace. For
   * "waypoint-server:a" the ninth character is -, not the : that the pattern requires.
   */
  public override suspend fun allWaypoints(): List<CacheEntry> {
    val _sql: String = "SELECT * FROM cache WHERE `key` LIKE 'waypoint:%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CacheEntry(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all catches sorted by id in descending order, re-running only when catches is written.
   */
  public override fun observeCatches(): Flow<List<LocalCatch>> {
    val _sql: String = "SELECT * FROM catches ORDER BY id DESC"
    // Watches only catches, so writes to outbox or cache do not re-run this query.
    return createFlow(__db, false, arrayOf("catches")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfServerPayload: Int = getColumnIndexOrThrow(_stmt, "serverPayload")
        val _columnIndexOfServerKnown: Int = getColumnIndexOrThrow(_stmt, "serverKnown")
        val _result: MutableList<LocalCatch> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalCatch
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpServerPayload: String?
          if (_stmt.isNull(_columnIndexOfServerPayload)) {
            _tmpServerPayload = null
          } else {
            _tmpServerPayload = _stmt.getText(_columnIndexOfServerPayload)
          }
          val _tmpServerKnown: Boolean
          _tmpServerKnown = _stmt.getLong(_columnIndexOfServerKnown).toInt() != 0
          _item = LocalCatch(_tmpId,_tmpPayload,_tmpVersion,_tmpServerPayload,_tmpServerKnown)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the whole outbox after each outbox write, including rows whose state batch skips.
   */
  public override fun observeQueue(): Flow<List<PendingOperation>> {
    val _sql: String = "SELECT * FROM outbox"
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _result: MutableList<PendingOperation> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingOperation
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpCode: String?
          if (_stmt.isNull(_columnIndexOfCode)) {
            _tmpCode = null
          } else {
            _tmpCode = _stmt.getText(_columnIndexOfCode)
          }
          _item = PendingOperation(_tmpEntityId,_tmpOperationId,_tmpOperation,_tmpState,_tmpCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one catch by id and returns null when no row matches. Only the first row is read,
   * because the statement is stepped at most once.
   */
  public override suspend fun findCatch(id: String): LocalCatch? {
    val _sql: String = "SELECT * FROM catches WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfServerPayload: Int = getColumnIndexOrThrow(_stmt, "serverPayload")
        val _columnIndexOfServerKnown: Int = getColumnIndexOrThrow(_stmt, "serverKnown")
        val _result: LocalCatch?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpServerPayload: String?
          if (_stmt.isNull(_columnIndexOfServerPayload)) {
            _tmpServerPayload = null
          } else {
            _tmpServerPayload = _stmt.getText(_columnIndexOfServerPayload)
          }
          val _tmpServerKnown: Boolean
          _tmpServerKnown = _stmt.getLong(_columnIndexOfServerKnown).toInt() != 0
          _result = LocalCatch(_tmpId,_tmpPayload,_tmpVersion,_tmpServerPayload,_tmpServerKnown)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches id against entityId, the same column the outbox upsert and deleteOperation key on. It
   * returns null when no row matches and otherwise maps only the first row.
   */
  public override suspend fun operation(id: String): PendingOperation? {
    val _sql: String = "SELECT * FROM outbox WHERE entityId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _result: PendingOperation?
        if (_stmt.step()) {
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpCode: String?
          if (_stmt.isNull(_columnIndexOfCode)) {
            _tmpCode = null
          } else {
            _tmpCode = _stmt.getText(_columnIndexOfCode)
          }
          _result = PendingOperation(_tmpEntityId,_tmpOperationId,_tmpOperation,_tmpState,_tmpCode)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks at most 10 outbox rows whose state is pending or sending, in ascending entityId order.
   * If 12 rows qualify, only the 10 with the smallest entityIds come back. A repeated call returns
   * those same 10 until their state changes or they are deleted.
   */
  public override suspend fun batch(): List<PendingOperation> {
    val _sql: String = "SELECT * FROM outbox WHERE state IN ('pending', 'sending') ORDER BY entityId LIMIT 10"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _result: MutableList<PendingOperation> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingOperation
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpCode: String?
          if (_stmt.isNull(_columnIndexOfCode)) {
            _tmpCode = null
          } else {
            _tmpCode = _stmt.getText(_columnIndexOfCode)
          }
          _item = PendingOperation(_tmpEntityId,_tmpOperationId,_tmpOperation,_tmpState,_tmpCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the value for one key, or null when the key is absent. The isNull branch means a NULL
   * value also yields null, so the result alone does not tell the two cases apart.
   */
  public override suspend fun cache(key: String): String? {
    val _sql: String = "SELECT value FROM cache WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of one key's value. The query re-runs on every cache write, not only on writes to this
   * key.
   */
  public override fun observeCache(key: String): Flow<String?> {
    val _sql: String = "SELECT value FROM cache WHERE `key` = ?"
    return createFlow(__db, false, arrayOf("cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of allWaypoints with the same waypoint: pattern, which excludes waypoint-server:
   * keys.
   */
  public override fun observeWaypoints(): Flow<List<CacheEntry>> {
    val _sql: String = "SELECT * FROM cache WHERE `key` LIKE 'waypoint:%'"
    return createFlow(__db, false, arrayOf("cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CacheEntry(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches the waypoint-server: namespace. allWaypointServers is the one-shot read with the same
   * SQL.
   */
  public override fun observeWaypointServers(): Flow<List<CacheEntry>> {
    val _sql: String = "SELECT * FROM cache WHERE `key` LIKE 'waypoint-server:%'"
    return createFlow(__db, false, arrayOf("cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CacheEntry(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the waypoint-server: rows present at call time. observeWaypointServers delivers the
   * same list as it changes.
   */
  public override suspend fun allWaypointServers(): List<CacheEntry> {
    val _sql: String = "SELECT * FROM cache WHERE `key` LIKE 'waypoint-server:%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CacheEntry(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every cache row whose key begins with prefix, using the same substr test as
   * cachePrefix. Called at the same moment, cachePrefix(p) lists exactly the rows this removes.
   */
  public override suspend fun deleteCachePrefix(prefix: String) {
    val _sql: String = "DELETE FROM cache WHERE substr(`key`, 1, length(?)) = ?"
    // Runs read-write inside a transaction. All matching rows go in one DELETE, so either all are
    // removed or none are.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        // A single step runs the DELETE to completion, because the statement returns no rows to
        // iterate.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearRecoverySeen() {
    // Deletes every sync-recovery-seen: key. Keys in other namespaces stay, because the pattern
    // requires that full stem before the %.
    val _sql: String = "DELETE FROM cache WHERE `key` LIKE 'sync-recovery-seen:%'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the catches row with this id. If no row has that id, the DELETE affects nothing and no
   * error is raised.
   */
  public override suspend fun deleteCatch(id: String) {
    val _sql: String = "DELETE FROM catches WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes outbox rows matched on entityId, the same column operation(id) reads and the upsert
   * overwrites. If no row matches, nothing happens.
   */
  public override suspend fun deleteOperation(id: String) {
    val _sql: String = "DELETE FROM outbox WHERE entityId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the row whose key equals key exactly. Unlike deleteCachePrefix, it does no prefix
   * matching.
   */
  public override suspend fun deleteCache(key: String) {
    val _sql: String = "DELETE FROM cache WHERE `key` = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no type converters, consistent with every column here being bound and read directly
     * as text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
