// Stand-in for the MapLibre SDK's LatLng: a latitude/longitude pair in degrees.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
