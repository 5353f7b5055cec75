// Stand-in for the MapLibre SDK's CircleLayer: a layer drawn from a source.
package org.maplibre.android.style.layers

class CircleLayer(id: String, val sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
}
