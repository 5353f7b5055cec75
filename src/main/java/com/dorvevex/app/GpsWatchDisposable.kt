/*
 * Tears down a DisposableEffect that watches GPS: it stops updates through stopGpsWatching with
 * the shared watching flag, manager, listener and filter, then detaches the lifecycle observer and
 * the preference-change listener.
 */
package com.dorvevex.app

import android.content.SharedPreferences
import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref

internal class GpsWatchDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val preferences: SharedPreferences,
    private val preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val watching: Ref.BooleanRef,
    private val manager: LocationManager,
    private val listener: LocationListener,
    private val gpsFilter: WaterGpsFilter,
) : DisposableEffectResult {
    override fun dispose() {
        stopGpsWatching(watching, manager, listener, gpsFilter)
        // The effect that built this object registered both listeners, so each is removed here;
        // otherwise they stay attached after the composable leaves.
        lifecycle.removeObserver(observer)
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }
}
