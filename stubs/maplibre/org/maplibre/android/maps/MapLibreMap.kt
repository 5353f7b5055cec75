// Stand-in for the MapLibre SDK's MapLibreMap: keeps the style, the camera and the listeners, and answers queries from the sources it was given.
package org.maplibre.android.maps

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import kotlin.math.hypot
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

class MapLibreMap internal constructor(internal val view: MapView) {
    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0)
    private var loadedStyle: Style? = null
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()
    private val moveStartedListeners = mutableListOf<OnCameraMoveStartedListener>()
    private val main = Handler(Looper.getMainLooper())
    private var idlePending = false

    val uiSettings = UiSettings()
    val projection = Projection(this)
    val cameraPosition: CameraPosition get() = camera
    val style: Style? get() = loadedStyle

    /** Nothing is fetched: the style is there at once, with what the app adds to it. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val style = builder.build()
        loadedStyle = style
        callback.onStyleLoaded(style)
    }

    fun moveCamera(update: CameraUpdate) {
        val next = update.getCameraPosition(this)
        moveStartedListeners.toList().forEach { it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION) }
        camera = CameraPosition(next.target, next.zoom.coerceIn(0.0, MAX_ZOOM), next.bearing)
        // Idle comes after the caller is done, once for a run of moves, as from a renderer that settled.
        if (!idlePending) {
            idlePending = true
            main.post {
                idlePending = false
                idleListeners.toList().forEach { it.onCameraIdle() }
            }
        }
    }

    /** The stand-in has no frames to animate through, so it jumps. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun resetNorth() = moveCamera { CameraPosition(it.cameraPosition.target, it.cameraPosition.zoom, 0.0) }

    fun triggerRepaint() = Unit

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners += listener
    }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        moveStartedListeners += listener
    }

    /** The first listener that returns true consumes the click. */
    internal fun click(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        clickListeners.toList().any { it.onMapClick(latLng) }
    }

    /** Point features of the named layers' GeoJSON sources that lie within [HIT_RADIUS] pixels of [point]. */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val style = loadedStyle ?: return emptyList()
        return layerIds.flatMap { id ->
            val sourceId = style.getLayer(id)?.source ?: return@flatMap emptyList()
            style.getSourceAs<GeoJsonSource>(sourceId)?.features.orEmpty().filter { feature ->
                val geometry = feature.geometry() as? Point ?: return@filter false
                val screen = projection.toScreenLocation(LatLng(geometry.latitude(), geometry.longitude()))
                hypot(screen.x - point.x, screen.y - point.y) <= HIT_RADIUS
            }
        }
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_API_ANIMATION = 3
        }
    }

    private companion object {
        const val MAX_ZOOM = 25.5
        const val HIT_RADIUS = 24f
    }
}
