/*
 * Runs a foreground service that records a GPS track for one owner's active water trip. Location
 * callbacks copy each fix into a bounded channel, and a single coroutine drains it in order and
 * calls store. store filters the fix, then updates the trip's JSON payload and appends samples
 * inside one Room transaction. The companion flows publish which owner is recording and a status
 * line for the user. segmentBreak is shared between the callback and that coroutine, and forces
 * the next stored sample into a new segment.
 */
package com.dorvevex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder

import androidx.core.content.ContextCompat
import androidx.room.withTransaction

import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class WaterNavigationService : Service(), LocationListener {
    companion object {
        /**
         * Set only after the permission and geolocation checks pass, and cleared in onDestroy.
         */
        val runningOwner = MutableStateFlow<String?>(null)
        val status = MutableStateFlow("")
    }

    private var owner: String? = null
    private lateinit var manager: LocationManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts true so the first stored sample opens a segment. It is set again on dropped fixes,
     * provider loss or a paused recording, and cleared after each sample is written.
     */
    private var segmentBreak = true
    private val gpsFilter = WaterGpsFilter()
    private val routeProgress = WaterRouteProgress()
    /**
     * onLocationChanged uses trySend, so once 32 fixes are queued, new fixes are dropped and the
     * callback is never blocked.
     */
    private val positions = Channel<Location>(32)

    override fun onCreate() {
        super.onCreate()
        manager = getSystemService(LocationManager::class.java)
        // Because there is only one consumer, stores run strictly one after another, so the reads
        // of the last sample and of sequence numbers inside store never overlap. Cancellation is
        // rethrown so scope.cancel ends the loop; any other failure sets a status and stops the
        // service.
        scope.launch {
            for (location in positions) try {
                store(location)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                status.value = "Запись остановлена: ошибка сохранения"
                stopSelf()
                break
            }
        }
        scope.launch {
            val sessionStore = (application as FishingApplication).sessions
            // While owner is still null, no emission stops the service.
            sessionStore.sessions.collect { session ->
                if (owner != null && session?.owner != owner) stopSelf()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, id: Int): Int {
        // A start without an owner extra stops at once, and START_NOT_STICKY keeps the system from
        // restarting it with a null intent.
        val requestedOwner = intent?.getStringExtra("owner") ?: return START_NOT_STICKY.also { stopSelf() }
        // A running service keeps its first owner; a request for another owner stops it instead of
        // switching.
        if (owner != null && owner != requestedOwner) {
            stopSelf()
            return START_NOT_STICKY
        }
        owner = requestedOwner
        val notifications = getSystemService(NotificationManager::class.java)
        notifications.createNotificationChannel(
            NotificationChannel("water-navigation", "Запись пути на воде", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, "water-navigation")
            .setSmallIcon(R.drawable.ui_location)
            .setContentTitle("Код Водоёма · навигация")
            .setContentText("Выход активен. Откройте приложение для управления записью.")
            .setContentIntent(open).setOngoing(true).build()
        // A service started with startForegroundService must call startForeground before it stops,
        // so without fine location or geolocation it stops right after, taking the notification.
        startForeground(241, notification)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED || !DeviceAccess(this).geoEnabled
        ) {
            stopSelf()
            return START_NOT_STICKY
        }
        runningOwner.value = requestedOwner
        status.value = ""
        try {
            // Requests GPS fixes at most every 2,000 ms, with no minimum distance.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000, 0f, this)
        } catch (_: SecurityException) {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onLocationChanged(location: Location) {
        // The fix is copied because it is handled later on another thread. A rejected send leaves
        // a gap, so the next stored sample starts a new segment.
        if (positions.trySend(Location(location)).isFailure) segmentBreak = true
    }

    override fun onProviderDisabled(provider: String) {
        gpsFilter.reset()
        status.value = "GPS выключен. Сохранённый путь остаётся на устройстве."
        segmentBreak = true
    }

    override fun onProviderEnabled(provider: String) {
        status.value = "Ожидаем GPS"
    }

    private suspend fun store(rawLocation: Location) {
        val app = application as FishingApplication
        // Each fix first re-checks that the session still belongs to this owner and that
        // geolocation is on, before any database work.
        val currentOwner = owner ?: return
        if (app.sessions.read()?.owner != currentOwner ||
            !DeviceAccess(this).geoEnabled
        ) return stopSelf()
        // Fixes the filter rejects change nothing.
        val location = gpsFilter.location(rawLocation) ?: return
        val database = app.repository(currentOwner).db
        var finished = false
        // The payload, return walk, sample insert and finishing change together. finished is read
        // only after the transaction returns, so scheduling happens after commit.
        database.withTransaction {
            val active = database.water().active() ?: return@withTransaction stopSelf()
            val root = JSONObject(active.payload)
            root.put("fix_lat", location.latitude).put("fix_lon", location.longitude)
                .put("fix_at", location.time).put("accuracy", location.accuracy)
                .put("speed", if (location.hasSpeed()) location.speed else JSONObject.NULL)
                .put("course", if (location.hasBearing()) location.bearing else JSONObject.NULL)
            if (updateWaterAutoRoute(
                    root,
                    WaterFix(
                        location.latitude,
                        location.longitude,
                        location.time,
                        location.accuracy,
                        if (location.hasSpeed()) location.speed else null,
                        if (location.hasBearing()) location.bearing else null
                    )
                )
            ) routeProgress.reset()
            // The first accepted fix becomes the trip start, and later fixes never overwrite it.
            if (!root.has("start_lat")) {
                root.put("start_lat", location.latitude).put("start_lon", location.longitude)
                    .put("started_at", location.time).put("start_accuracy", location.accuracy)
            }
            // Example: return_sequence 40, samples 40 and 39 lie within 25 of the fix and sample
            // 38 does not, so index ends at 38 and that sample becomes the single goal. The walk
            // takes at most 100 steps per fix and never goes below 1.
            if (root.optBoolean("returning") && location.accuracy <= 25f) {
                var index = root.optLong("return_sequence")
                var steps = 0
                // Walk back along the recorded track while the fix stays close to earlier samples.
                while (index > 1 && steps < 100) {
                    steps++
                    val previous = database.water().sample(active.id, index) ?: break
                    if (waterDistance(location.latitude, location.longitude, previous.lat, previous.lon) >= 25.0) break
                    index--
                }
                root.put("return_sequence", index)
                database.water().sample(active.id, index)?.let { point ->
                    root.put("goals", JSONArray().put(
                        JSONObject().put("lat", point.lat).put("lon", point.lon)
                            .put("name", if (index == 1L) "Старт" else "Возврат по треку")
                    )).put("goal_index", 0)
                }
            }
            // Nothing is appended while the trip is not recording, and the next sample after that
            // starts a new segment.
            if (active.status != "recording" || !root.optBoolean("record", true)) {
                segmentBreak = true
            } else {
                val last = database.water().last(active.id)
                // At 50,000 samples the trip is paused and this fix's payload changes are not
                // saved.
                if ((last?.sequence ?: 0L) >= 50_000) {
                    database.water().put(active.copy(status = "paused"))
                    status.value = "Лимит 50 000 GPS-точек. Завершите выход и начните новый."
                    return@withTransaction
                }
                val elapsed = last?.let { location.time - it.at } ?: 0L
                // A fix arriving less than 1 s after the last sample is skipped, and its payload
                // changes are not saved either.
                if (last != null && elapsed < 1_000) return@withTransaction
                val moved = last?.let { waterDistance(it.lat, it.lon, location.latitude, location.longitude) } ?: 0.0
                // Drop fixes that imply an implausible jump since the previous sample.
                if (last != null && elapsed <= 30_000 &&
                    moved > elapsed / 1_000.0 * 35 + last.accuracy + location.accuracy
                ) return@withTransaction
                // Example: last segment 3 with a 45 s gap gives segment 4, and that move is not
                // added to distance.
                val segment = (last?.segment ?: 0) + if (segmentBreak || elapsed > 30_000) 1 else 0
                // Distance grows only inside a segment and only when the move exceeds max(3,
                // summed accuracy / 4). Accuracies 20 and 20 give a threshold of 10, so small
                // jitter is not summed.
                if (last != null && segment == last.segment && moved > max(3.0, (last.accuracy + location.accuracy) / 4.0)) {
                    root.put("distance", root.optDouble("distance", 0.0) + moved)
                }
                database.water().add(
                    WaterSample(
                        active.id, (last?.sequence ?: 0L) + 1, segment, location.latitude,
                        location.longitude, location.time, location.accuracy,
                        location.speed.takeIf { location.hasSpeed() && it in 0f..35f },
                        location.bearing.takeIf { location.hasBearing() && it in 0f..360f }
                    )
                )
                segmentBreak = false
            }
            val returning = root.optBoolean("returning")
            // On the return leg, arrival is judged only once the walk back has reached sample 1.
            // Arrival counts when update returns 1 for the single goal.
            val reached = if (returning && root.optLong("return_sequence") == 1L) {
                val goals = root.optJSONArray("goals") ?: JSONArray()
                goals.length() == 1 && routeProgress.update(
                    active.id,
                    goals,
                    0,
                    WaterFix(
                        location.latitude,
                        location.longitude,
                        location.time,
                        location.accuracy,
                        if (location.hasSpeed()) location.speed else null
                    )
                ) == 1
            } else if (returning || root.optJSONObject("auto_route")?.optInt("direction") == 0) {
                // When returning but not yet at sample 1, or when auto_route has direction 0,
                // goals are not tracked for this fix.
                routeProgress.reset()
                false
            } else {
                val goals = root.optJSONArray("goals") ?: JSONArray()
                // update returns the next goal index, and reaching goals.length() means every goal
                // has been passed. An empty goals array never finishes the trip.
                val goalIndex = routeProgress.update(
                    active.id,
                    goals,
                    root.optInt("goal_index"),
                    WaterFix(
                        location.latitude,
                        location.longitude,
                        location.time,
                        location.accuracy,
                        if (location.hasSpeed()) location.speed else null
                    )
                )
                root.put("goal_index", goalIndex)
                goals.length() > 0 && goalIndex >= goals.length()
            }
            // Until the trip is finished, only the payload is saved and recording goes on.
            if (!reached) {
                database.water().put(
                    active.copy(payload = root.toString())
                )
                return@withTransaction
            }
            database.water().put(
                active.copy(
                    status = "finished",
                    payload = root.put("ended_at", System.currentTimeMillis()).toString()
                )
            )
            // With record on, the finished trip is kept and a water-preview cache entry is stored
            // with its id. With record off, its samples and trip row are deleted.
            if (root.optBoolean("record", true)) {
                database.journal().put(CacheEntry("water-preview", active.id))
            } else {
                database.water().deleteSamples(active.id)
                database.water().deleteTrip(active.id)
            }
            finished = true
        }
        if (finished) {
            app.schedule(currentOwner)
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Updates stop before the channel closes, so no send follows the close. Closing the
        // channel ends the consumer loop before the scope is cancelled.
        runningOwner.value = null
        manager.removeUpdates(this)
        positions.close()
        scope.cancel()
        super.onDestroy()
    }
}
