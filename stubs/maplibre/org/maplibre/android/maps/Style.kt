// Stand-in for the MapLibre SDK's Style: keeps the style's address or JSON, its sources, its layers in drawing order and its images.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style private constructor(val uri: String?, val json: String?) {
    private val layerList = mutableListOf<Layer>()
    private val sources = LinkedHashMap<String, Source>()
    private val images = HashMap<String, Bitmap>()

    /** Bottom to top, as drawn. */
    val layers: List<Layer> get() = layerList.toList()

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    @Suppress("UNCHECKED_CAST")
    fun <T : Layer> getLayerAs(id: String): T? = getLayer(id) as T?

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    fun addSource(source: Source) {
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) = addLayerAt(layer, layerList.size)

    /** Without a layer [below], the new one goes on top. */
    fun addLayerBelow(layer: Layer, below: String) =
        addLayerAt(layer, layerList.indexOfFirst { it.id == below }.takeIf { it >= 0 } ?: layerList.size)

    private fun addLayerAt(layer: Layer, index: Int) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layerList.add(index, layer)
    }

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun getImage(name: String): Bitmap? = images[name]

    class Builder {
        private var uri: String? = null
        private var json: String? = null

        fun fromUri(uri: String): Builder = apply { this.uri = uri }

        fun fromJson(json: String): Builder = apply { this.json = json }

        internal fun build() = Style(uri, json)
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
