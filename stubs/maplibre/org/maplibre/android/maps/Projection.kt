// Stand-in for the MapLibre SDK's Projection: plain Web-Mercator maths between LatLng and view pixels, from the camera and the view size.
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion

/** Pixels across the whole world at zoom 0. */
internal const val TILE_SIZE = 512.0

/** Longitude and latitude as fractions of the world, 0..1 from west and from north. */
internal fun mercatorX(longitude: Double) = (longitude + 180) / 360

internal fun mercatorY(latitude: Double): Double {
    val phi = Math.toRadians(latitude.coerceIn(-85.0511287798, 85.0511287798))
    return (1 - ln(tan(PI / 4 + phi / 2)) / PI) / 2
}

internal fun longitudeAt(x: Double) = x * 360 - 180

internal fun latitudeAt(y: Double) = Math.toDegrees(atan(sinh(PI * (1 - 2 * y))))

class Projection internal constructor(private val map: MapLibreMap) {
    private val camera get() = map.cameraPosition
    private val scale get() = TILE_SIZE * 2.0.pow(camera.zoom)
    private val radians get() = Math.toRadians(camera.bearing)

    fun toScreenLocation(latLng: LatLng): PointF {
        val centre = camera.target ?: LatLng(0.0, 0.0)
        val dx = (mercatorX(latLng.longitude) - mercatorX(centre.longitude)) * scale
        val dy = (mercatorY(latLng.latitude) - mercatorY(centre.latitude)) * scale
        // The bearing turns the map so that the direction it names points up.
        val x = dx * cos(radians) + dy * sin(radians)
        val y = -dx * sin(radians) + dy * cos(radians)
        return PointF((map.view.width / 2.0 + x).toFloat(), (map.view.height / 2.0 + y).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val centre = camera.target ?: LatLng(0.0, 0.0)
        val x = point.x - map.view.width / 2.0
        val y = point.y - map.view.height / 2.0
        val dx = x * cos(radians) - y * sin(radians)
        val dy = x * sin(radians) + y * cos(radians)
        return LatLng(
            latitudeAt(mercatorY(centre.latitude) + dy / scale),
            longitudeAt(mercatorX(centre.longitude) + dx / scale),
        )
    }

    val visibleRegion: VisibleRegion
        get() {
            val w = map.view.width.toFloat()
            val h = map.view.height.toFloat()
            val corners = listOf(PointF(0f, 0f), PointF(w, 0f), PointF(0f, h), PointF(w, h)).map(::fromScreenLocation)
            return VisibleRegion(
                LatLngBounds(
                    LatLng(corners.minOf { it.latitude }, corners.minOf { it.longitude }),
                    LatLng(corners.maxOf { it.latitude }, corners.maxOf { it.longitude }),
                ),
            )
        }
}
