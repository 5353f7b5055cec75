package com.dorvevex.app

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WaterDao_Impl(
  __db: RoomDatabase,
) : WaterDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWaterSample: EntityInsertAdapter<WaterSample>
  init {
    this.__db = __db
    this.__insertAdapterOfWaterSample = object : EntityInsertAdapter<WaterSample>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `navigation_samples` (`tripId`,`sequence`,`segment`,`lat`,`lon`,`at`,`accuracy`,`speed`,`course`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WaterSample) {
        statement.bindText(1, entity.tripId)
        statement.bindLong(2, entity.sequence)
        statement.bindLong(3, entity.segment.toLong())
        statement.bindDouble(4, entity.lat)
        statement.bindDouble(5, entity.lon)
        statement.bindLong(6, entity.at)
        statement.bindDouble(7, entity.accuracy.toDouble())
        val _tmpSpeed: Float? = entity.speed
        if (_tmpSpeed == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpSpeed.toDouble())
        }
        val _tmpCourse: Float? = entity.course
        if (_tmpCourse == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpCourse.toDouble())
        }
      }
    }
  }

  private val __upsertAdapterOfWaterSample: EntityUpsertAdapter<WaterSample>

  private val __upsertAdapterOfWaterTrip: EntityUpsertAdapter<WaterTrip>
  init {
    this.__upsertAdapterOfWaterSample = EntityUpsertAdapter<WaterSample>(object :
        EntityInsertAdapter<WaterSample>() {
      protected override fun createQuery(): String =
          "INSERT INTO `navigation_samples` (`tripId`,`sequence`,`segment`,`lat`,`lon`,`at`,`accuracy`,`speed`,`course`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WaterSample) {
        statement.bindText(1, entity.tripId)
        statement.bindLong(2, entity.sequence)
        statement.bindLong(3, entity.segment.toLong())
        statement.bindDouble(4, entity.lat)
        statement.bindDouble(5, entity.lon)
        statement.bindLong(6, entity.at)
        statement.bindDouble(7, entity.accuracy.toDouble())
        val _tmpSpeed: Float? = entity.speed
        if (_tmpSpeed == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpSpeed.toDouble())
        }
        val _tmpCourse: Float? = entity.course
        if (_tmpCourse == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpCourse.toDouble())
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<WaterSample>() {
      protected override fun createQuery(): String =
          "UPDATE `navigation_samples` SET `tripId` = ?,`sequence` = ?,`segment` = ?,`lat` = ?,`lon` = ?,`at` = ?,`accuracy` = ?,`speed` = ?,`course` = ? WHERE `tripId` = ? AND `sequence` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WaterSample) {
        statement.bindText(1, entity.tripId)
        statement.bindLong(2, entity.sequence)
        statement.bindLong(3, entity.segment.toLong())
        statement.bindDouble(4, entity.lat)
        statement.bindDouble(5, entity.lon)
        statement.bindLong(6, entity.at)
        statement.bindDouble(7, entity.accuracy.toDouble())
        val _tmpSpeed: Float? = entity.speed
        if (_tmpSpeed == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpSpeed.toDouble())
        }
        val _tmpCourse: Float? = entity.course
        if (_tmpCourse == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpCourse.toDouble())
        }
        statement.bindText(10, entity.tripId)
        statement.bindLong(11, entity.sequence)
      }
    })
    this.__upsertAdapterOfWaterTrip = EntityUpsertAdapter<WaterTrip>(object :
        EntityInsertAdapter<WaterTrip>() {
      protected override fun createQuery(): String =
          "INSERT INTO `navigation_trips` (`id`,`status`,`payload`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WaterTrip) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.status)
        statement.bindText(3, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<WaterTrip>() {
      protected override fun createQuery(): String =
          "UPDATE `navigation_trips` SET `id` = ?,`status` = ?,`payload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WaterTrip) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.status)
        statement.bindText(3, entity.payload)
        statement.bindText(4, entity.id)
      }
    })
  }

  public override suspend fun add(sample: WaterSample): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWaterSample.insert(_connection, sample)
  }

  public override suspend fun putSample(sample: WaterSample): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfWaterSample.upsert(_connection, sample)
  }

  public override suspend fun put(trip: WaterTrip): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfWaterTrip.upsert(_connection, trip)
  }

  public override suspend fun allTrips(): List<WaterTrip> {
    val _sql: String = "SELECT * FROM navigation_trips"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<WaterTrip> = mutableListOf()
        while (_stmt.step()) {
          val _item: WaterTrip
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = WaterTrip(_tmpId,_tmpStatus,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTrips(): Flow<List<WaterTrip>> {
    val _sql: String = "SELECT * FROM navigation_trips ORDER BY id DESC"
    return createFlow(__db, false, arrayOf("navigation_trips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<WaterTrip> = mutableListOf()
        while (_stmt.step()) {
          val _item: WaterTrip
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = WaterTrip(_tmpId,_tmpStatus,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeActive(): Flow<WaterTrip?> {
    val _sql: String = "SELECT * FROM navigation_trips WHERE status != 'finished' LIMIT 1"
    return createFlow(__db, false, arrayOf("navigation_trips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: WaterTrip?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _result = WaterTrip(_tmpId,_tmpStatus,_tmpPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun active(): WaterTrip? {
    val _sql: String = "SELECT * FROM navigation_trips WHERE status != 'finished' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: WaterTrip?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _result = WaterTrip(_tmpId,_tmpStatus,_tmpPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun trip(id: String): WaterTrip? {
    val _sql: String = "SELECT * FROM navigation_trips WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: WaterTrip?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _result = WaterTrip(_tmpId,_tmpStatus,_tmpPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSamples(id: String): Flow<List<WaterSample>> {
    val _sql: String = "SELECT * FROM navigation_samples WHERE tripId = ? ORDER BY sequence"
    return createFlow(__db, false, arrayOf("navigation_samples")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfSegment: Int = getColumnIndexOrThrow(_stmt, "segment")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfCourse: Int = getColumnIndexOrThrow(_stmt, "course")
        val _result: MutableList<WaterSample> = mutableListOf()
        while (_stmt.step()) {
          val _item: WaterSample
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpSegment: Int
          _tmpSegment = _stmt.getLong(_columnIndexOfSegment).toInt()
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpAccuracy: Float
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          val _tmpSpeed: Float?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          }
          val _tmpCourse: Float?
          if (_stmt.isNull(_columnIndexOfCourse)) {
            _tmpCourse = null
          } else {
            _tmpCourse = _stmt.getDouble(_columnIndexOfCourse).toFloat()
          }
          _item = WaterSample(_tmpTripId,_tmpSequence,_tmpSegment,_tmpLat,_tmpLon,_tmpAt,_tmpAccuracy,_tmpSpeed,_tmpCourse)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun samples(id: String): List<WaterSample> {
    val _sql: String = "SELECT * FROM navigation_samples WHERE tripId = ? ORDER BY sequence"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfSegment: Int = getColumnIndexOrThrow(_stmt, "segment")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfCourse: Int = getColumnIndexOrThrow(_stmt, "course")
        val _result: MutableList<WaterSample> = mutableListOf()
        while (_stmt.step()) {
          val _item: WaterSample
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpSegment: Int
          _tmpSegment = _stmt.getLong(_columnIndexOfSegment).toInt()
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpAccuracy: Float
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          val _tmpSpeed: Float?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          }
          val _tmpCourse: Float?
          if (_stmt.isNull(_columnIndexOfCourse)) {
            _tmpCourse = null
          } else {
            _tmpCourse = _stmt.getDouble(_columnIndexOfCourse).toFloat()
          }
          _item = WaterSample(_tmpTripId,_tmpSequence,_tmpSegment,_tmpLat,_tmpLon,_tmpAt,_tmpAccuracy,_tmpSpeed,_tmpCourse)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun sampleChunk(
    id: String,
    offset: Int,
  ): List<WaterSample> {
    val _sql: String = "SELECT * FROM navigation_samples WHERE tripId = ? AND sequence > ? AND sequence <= (? + 500) ORDER BY sequence"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfSegment: Int = getColumnIndexOrThrow(_stmt, "segment")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfCourse: Int = getColumnIndexOrThrow(_stmt, "course")
        val _result: MutableList<WaterSample> = mutableListOf()
        while (_stmt.step()) {
          val _item: WaterSample
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpSegment: Int
          _tmpSegment = _stmt.getLong(_columnIndexOfSegment).toInt()
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpAccuracy: Float
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          val _tmpSpeed: Float?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          }
          val _tmpCourse: Float?
          if (_stmt.isNull(_columnIndexOfCourse)) {
            _tmpCourse = null
          } else {
            _tmpCourse = _stmt.getDouble(_columnIndexOfCourse).toFloat()
          }
          _item = WaterSample(_tmpTripId,_tmpSequence,_tmpSegment,_tmpLat,_tmpLon,_tmpAt,_tmpAccuracy,_tmpSpeed,_tmpCourse)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun last(id: String): WaterSample? {
    val _sql: String = "SELECT * FROM navigation_samples WHERE tripId = ? ORDER BY sequence DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfSegment: Int = getColumnIndexOrThrow(_stmt, "segment")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfCourse: Int = getColumnIndexOrThrow(_stmt, "course")
        val _result: WaterSample?
        if (_stmt.step()) {
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpSegment: Int
          _tmpSegment = _stmt.getLong(_columnIndexOfSegment).toInt()
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpAccuracy: Float
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          val _tmpSpeed: Float?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          }
          val _tmpCourse: Float?
          if (_stmt.isNull(_columnIndexOfCourse)) {
            _tmpCourse = null
          } else {
            _tmpCourse = _stmt.getDouble(_columnIndexOfCourse).toFloat()
          }
          _result = WaterSample(_tmpTripId,_tmpSequence,_tmpSegment,_tmpLat,_tmpLon,_tmpAt,_tmpAccuracy,_tmpSpeed,_tmpCourse)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun sample(id: String, sequence: Long): WaterSample? {
    val _sql: String = "SELECT * FROM navigation_samples WHERE tripId = ? AND sequence = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sequence)
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfSegment: Int = getColumnIndexOrThrow(_stmt, "segment")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfCourse: Int = getColumnIndexOrThrow(_stmt, "course")
        val _result: WaterSample?
        if (_stmt.step()) {
          val _tmpTripId: String
          _tmpTripId = _stmt.getText(_columnIndexOfTripId)
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpSegment: Int
          _tmpSegment = _stmt.getLong(_columnIndexOfSegment).toInt()
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpAccuracy: Float
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          val _tmpSpeed: Float?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          }
          val _tmpCourse: Float?
          if (_stmt.isNull(_columnIndexOfCourse)) {
            _tmpCourse = null
          } else {
            _tmpCourse = _stmt.getDouble(_columnIndexOfCourse).toFloat()
          }
          _result = WaterSample(_tmpTripId,_tmpSequence,_tmpSegment,_tmpLat,_tmpLon,_tmpAt,_tmpAccuracy,_tmpSpeed,_tmpCourse)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteSamples(id: String): Unit {
    val _sql: String = "DELETE FROM navigation_samples WHERE tripId = ?"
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

  public override suspend fun deleteTrip(id: String): Unit {
    val _sql: String = "DELETE FROM navigation_trips WHERE id = ? AND status = 'finished'"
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
