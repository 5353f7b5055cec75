// Stand-in for the MapLibre SDK's Source: a style's data source, by id.
package org.maplibre.android.style.sources

abstract class Source internal constructor(val id: String)
