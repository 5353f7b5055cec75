// Stand-in for the MapLibre SDK's VisibleRegion: the bounds of what the view shows.
package org.maplibre.android.geometry

class VisibleRegion(@JvmField val latLngBounds: LatLngBounds)
