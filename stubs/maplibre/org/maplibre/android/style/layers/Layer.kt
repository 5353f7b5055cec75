// Stand-in for the MapLibre SDK's Layer: keeps a layer's id, source, properties and zoom range; it draws nothing.
package org.maplibre.android.style.layers

abstract class Layer internal constructor(val id: String, internal val source: String?) {
    private val values = LinkedHashMap<String, PropertyValue<*>>()
    private var min = 0f
    private var max = 24f

    /** The latest value set for each property, by name. */
    val properties: Map<String, PropertyValue<*>> get() = values
    val minZoom: Float get() = min
    val maxZoom: Float get() = max

    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { values[it.name] = it }
    }

    fun setMinZoom(zoom: Float) {
        min = zoom
    }

    fun setMaxZoom(zoom: Float) {
        max = zoom
    }
}
