// Stand-in for the MapLibre SDK's SymbolLayer: a layer drawn from a source, keeping its filter.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class SymbolLayer(id: String, val sourceId: String) : Layer(id, sourceId) {
    var filter: Expression? = null
        private set

    fun withFilter(filter: Expression) = apply { this.filter = filter }

    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
}
