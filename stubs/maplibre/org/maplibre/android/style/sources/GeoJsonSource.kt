// Stand-in for the MapLibre SDK's GeoJsonSource: keeps the features last handed to it.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

class GeoJsonSource private constructor(id: String, private var data: List<Feature>) : Source(id) {
    constructor(id: String, features: FeatureCollection) : this(id, features.features().orEmpty())
    constructor(id: String, feature: Feature) : this(id, listOf(feature))

    val features: List<Feature> get() = data

    fun setGeoJson(features: FeatureCollection) {
        data = features.features().orEmpty()
    }

    fun setGeoJson(feature: Feature) {
        data = listOf(feature)
    }
}
