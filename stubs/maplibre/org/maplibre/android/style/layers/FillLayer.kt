// Stand-in for the MapLibre SDK's FillLayer: keeps its source, source layer and filter besides the layer's properties.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class FillLayer(id: String, val sourceId: String) : Layer(id, sourceId) {
    private var featureFilter: Expression? = null
    var sourceLayer = ""
    val filter: Expression? get() = featureFilter

    fun setFilter(filter: Expression) {
        featureFilter = filter
    }

    fun withSourceLayer(sourceLayer: String) = apply { this.sourceLayer = sourceLayer }

    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
}
