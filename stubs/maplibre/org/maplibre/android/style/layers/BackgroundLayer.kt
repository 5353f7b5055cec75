// Stand-in for the MapLibre SDK's BackgroundLayer: a layer with no source.
package org.maplibre.android.style.layers

class BackgroundLayer(id: String) : Layer(id, null)
