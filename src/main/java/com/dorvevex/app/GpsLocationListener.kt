/*
 * Drops raw GPS fixes while geolocation is off or the lifecycle is below RESUMED, runs the rest
 * through WaterGpsFilter, and publishes accepted fixes with an accuracy notice.
 */
package com.dorvevex.app

import android.location.Location
import android.location.LocationListener
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle

internal class GpsLocationListener(
    private val access: DeviceAccess,
    private val lifecycle: Lifecycle,
    private val gpsFilter: WaterGpsFilter,
    private val current: MutableState<Location?>,
    private val notice: MutableState<String>
) : LocationListener {
    override fun onLocationChanged(raw: Location) {
        if (!access.geoEnabled || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        // A null from the filter discards the fix and keeps the previous location and notice.
        val accepted = gpsFilter.location(raw) ?: return
        current.value = accepted
        notice.value = "Вы здесь · точность ±${accepted.accuracy.toInt()} м"
    }
    override fun onProviderEnabled(provider: String) = Unit
    /**
     * Only the notice changes; current keeps the last accepted fix.
     */
    override fun onProviderDisabled(provider: String) {
        notice.value = "GPS выключен · последнее положение"
    }
}
