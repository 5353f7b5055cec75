// Stand-in for the MapLibre SDK's CameraUpdateFactory: camera moves worked out with Web-Mercator maths on the view's size.
package org.maplibre.android.camera

import kotlin.math.log2
import kotlin.math.min
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.TILE_SIZE
import org.maplibre.android.maps.latitudeAt
import org.maplibre.android.maps.longitudeAt
import org.maplibre.android.maps.mercatorX
import org.maplibre.android.maps.mercatorY

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.cameraPosition.zoom, it.cameraPosition.bearing) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { CameraPosition(latLng, zoom, it.cameraPosition.bearing) }

    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    @JvmStatic
    fun zoomIn() = zoomBy(1.0)

    @JvmStatic
    fun zoomOut() = zoomBy(-1.0)

    /** Centres the bounds and takes the largest zoom at which they fit inside the view less [padding] pixels a side. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val west = mercatorX(bounds.southWest.longitude)
        val east = mercatorX(bounds.northEast.longitude)
        val north = mercatorY(bounds.northEast.latitude)
        val south = mercatorY(bounds.southWest.latitude)
        val width = (map.view.width - 2 * padding).coerceAtLeast(1)
        val height = (map.view.height - 2 * padding).coerceAtLeast(1)
        // A box of no extent (one point) fits at any zoom; the map clamps it to its maximum.
        val zoom = log2(min(width / ((east - west) * TILE_SIZE), height / ((south - north) * TILE_SIZE)))
        val centre = LatLng(latitudeAt((north + south) / 2), longitudeAt((west + east) / 2))
        CameraPosition(centre, zoom, map.cameraPosition.bearing)
    }

    private fun zoomBy(delta: Double) = CameraUpdate {
        CameraPosition(it.cameraPosition.target, it.cameraPosition.zoom + delta, it.cameraPosition.bearing)
    }
}
