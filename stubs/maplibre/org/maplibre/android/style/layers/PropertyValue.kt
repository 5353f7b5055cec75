// Stand-in for the MapLibre SDK's PropertyValue: one style property, by its style-spec name, with its value.
package org.maplibre.android.style.layers

class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T)
