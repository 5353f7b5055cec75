// Stand-in for the MapLibre SDK's LatLngBounds: the box between a south-west and a north-east corner, built from points.
package org.maplibre.android.geometry

class LatLngBounds(val southWest: LatLng, val northEast: LatLng) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun includes(latLngs: List<LatLng>): Builder = apply { points += latLngs }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "No points to bound" }
            return LatLngBounds(
                LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }),
            )
        }
    }
}
