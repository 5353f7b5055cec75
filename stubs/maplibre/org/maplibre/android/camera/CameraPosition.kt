// Stand-in for the MapLibre SDK's CameraPosition: centre, zoom and bearing (degrees clockwise from north) of the camera.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val bearing: Double,
) {
    class Builder(previous: CameraPosition) {
        private val target = previous.target
        private val zoom = previous.zoom
        private var bearing = previous.bearing

        fun bearing(bearing: Double): Builder = apply { this.bearing = bearing }

        fun build() = CameraPosition(target, zoom, bearing)
    }
}
