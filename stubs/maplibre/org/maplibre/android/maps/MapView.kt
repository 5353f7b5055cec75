// Stand-in for the MapLibre SDK's MapView and OnMapReadyCallback: a plain view that holds one MapLibreMap and passes taps to it; it draws nothing.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.widget.FrameLayout

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val failureListeners = mutableListOf<OnDidFailLoadingMapListener>()

    // Nothing to load or render, so the lifecycle calls have no work.
    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onDestroy() = Unit

    /** The map is ready at once: there is no renderer to wait for. */
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failureListeners += listener
    }

    fun removeOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failureListeners -= listener
    }

    /** A finger lifted is a tap on the map; there are no pan or zoom gestures. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) map.click(PointF(event.x, event.y))
        return true
    }

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }
}
