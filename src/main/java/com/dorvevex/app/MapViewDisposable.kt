/*
 * Releases a MapLibre MapView when its DisposableEffect ends: it detaches the lifecycle observer
 * and the load-failure listener, then runs the view through pause, stop and destroy in that order.
 */
package com.dorvevex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

internal class MapViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
    private val failure: MapView.OnDidFailLoadingMapListener,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        mapView.removeOnDidFailLoadingMapListener(failure)
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
