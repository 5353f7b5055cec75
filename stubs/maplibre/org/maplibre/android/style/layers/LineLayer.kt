// Stand-in for the MapLibre SDK's LineLayer: a layer drawn from a source.
package org.maplibre.android.style.layers

class LineLayer(id: String, val sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
}
