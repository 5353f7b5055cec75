// Stand-in for the MapLibre SDK's CameraUpdate: turns the map's current camera into the next one.
package org.maplibre.android.camera

import org.maplibre.android.maps.MapLibreMap

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}
