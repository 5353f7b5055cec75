/*
 * Restyles a loaded MapLibre style into a light or dark palette and adds decorative fill layers.
 * One pass over a snapshot of the style's layers recolors the background and the fill, line and
 * symbol layers on the "openmaptiles" source, choosing each color from substrings of the
 * lowercased layer id. Next it adds two offset shore fills beneath the fill whose id is "water".
 * Last it adds pattern fills from bundled drawables over water, wood/forest and grass/park fills.
 * Each added layer is skipped when its id already exists, so a second call on the same style adds
 * no duplicates.
 */
package com.dorvevex.app

import android.content.Context
import android.graphics.BitmapFactory

import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.backgroundColor
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.fillOpacity
import org.maplibre.android.style.layers.PropertyFactory.fillOutlineColor
import org.maplibre.android.style.layers.PropertyFactory.fillPattern
import org.maplibre.android.style.layers.PropertyFactory.fillTranslate
import org.maplibre.android.style.layers.PropertyFactory.fillTranslateAnchor
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.textColor
import org.maplibre.android.style.layers.PropertyFactory.textHaloColor
import org.maplibre.android.style.layers.PropertyFactory.textHaloWidth
import org.maplibre.android.style.layers.SymbolLayer

/**
 * `dark` picks one color from each two-way pair, and `context` is used only to decode the texture
 * drawables.
 */
fun applyAtlasMap(style: Style, context: Context, dark: Boolean) {
    // The pattern is a regular expression, so "wood|forest" matches either word anywhere in the
    // id; a new Regex is built on every call.
    fun contains(id: String, pattern: String) = Regex(pattern).containsMatchIn(id)
    val parchment = if (dark) "#172b38" else "#eeeadd"
    val water = if (dark) "#145b78" else "#328caa"
    val forest = if (dark) "#264d42" else "#a3bc8b"
    val park = if (dark) "#304f43" else "#ccd5a7"
    val shore = if (dark) "#69a4af" else "#eee1bd"
    // The snapshot is taken before any layer is added, so the shore and texture layers are never
    // recolored, and the index lookups in the texture step follow this original order.
    val layers = style.layers.toList()
    layers.forEach { layer ->
        val id = layer.id.lowercase()
        when (layer) {
            is BackgroundLayer -> layer.setProperties(backgroundColor(parchment))
            is FillLayer -> if (layer.sourceId == "openmaptiles") {
                // The first matching branch wins, so order matters: an id like "park_water" gets
                // the water color, not the park color.
                layer.setProperties(fillColor(when {
                    contains(id, "water") -> water
                    contains(id, "wood|forest") -> forest
                    contains(id, "grass|park|pitch") -> park
                    contains(id, "wetland") -> if (dark) "#2d514d" else "#b3c8ac"
                    contains(id, "sand|beach") -> if (dark) "#6c6550" else "#e8d9ae"
                    contains(id, "ice") -> if (dark) "#637b86" else "#edf4f1"
                    contains(id, "building") -> if (dark) "#344957" else "#d1ccbd"
                    contains(id, "industrial") -> if (dark) "#3f3c50" else "#ddd8cf"
                    else -> if (dark) "#203541" else "#e8e3d6"
                }))
                // Only the fill whose id is exactly "water" gets an outline in the water color;
                // other water-named fills keep their own outline.
                if (id == "water") layer.setProperties(fillOutlineColor(water))
            }
            is LineLayer -> if (layer.sourceId == "openmaptiles") {
                // The same first-match rule applies: "road_motorway_casing" reaches "casing"
                // before "motorway", so road casings get the casing color, not the road color.
                layer.setProperties(lineColor(when {
                    contains(id, "water") -> water
                    contains(id, "casing") -> if (dark) "#233d4b" else "#d4c7aa"
                    contains(id, "motorway|trunk|primary") -> if (dark) "#b49c68" else "#d8ac66"
                    contains(id, "boundary") -> if (dark) "#748a9d" else "#a79e8d"
                    contains(id, "rail") -> if (dark) "#637581" else "#aaa697"
                    contains(id, "park") -> forest
                    else -> if (dark) "#4b6677" else "#f8f4e8"
                }))
            }
            is SymbolLayer -> if (layer.sourceId == "openmaptiles") {
                // Water labels get their own text color, and every label on this source gets a
                // halo in the background color.
                layer.setProperties(
                    textColor(if (contains(id, "water")) {
                        if (dark) "#8dd8ef" else "#286b82"
                    } else if (dark) "#d5e4ec" else "#354d50"),
                    textHaloColor(parchment), textHaloWidth(1.2f)
                )
            }
        }
    }
    // Two offset copies of the water fill, drawn below it, outline the shore.
    layers.filterIsInstance<FillLayer>().firstOrNull { it.id == "water" && it.sourceId == "openmaptiles" }?.let { water ->
        listOf("light" to arrayOf(1f, 1.5f), "soft" to arrayOf(-1f, -1.5f)).forEach { (name, offset) ->
            val shoreId = "atlas-shore-$name"
            // This existence check keeps a repeated call from adding a second shore layer.
            if (style.getLayer(shoreId) == null) {
                // Each shore copy reads the same source layer, filter and zoom range as the water
                // fill, so it draws the same polygons shifted by pixels, with the "map" anchor
                // aligning the shift to the map's rotation. One copy shifts by (1, 1.5) and the
                // other by (-1, -1.5), so rims show on opposite sides.
                val shoreLayer = FillLayer(shoreId, water.sourceId).withSourceLayer(water.sourceLayer).withProperties(
                    fillColor(shore), fillTranslate(offset), fillTranslateAnchor("map"),
                    fillOpacity(if (dark) 0.22f else 0.5f))
                water.filter?.let(shoreLayer::setFilter)
                // A shore never appears below zoom 8: a water minZoom of 0 becomes 8, while a
                // minZoom of 10 stays 10.
                shoreLayer.setMinZoom(water.minZoom.coerceAtLeast(8f))
                shoreLayer.setMaxZoom(water.maxZoom)
                // Drawn below the water fill, only the part of each copy that pokes past the water
                // polygons stays visible.
                style.addLayerBelow(shoreLayer, water.id)
            }
        }
    }
    // Each drawable is registered as the image "atlas-<zone>" and used as a fill pattern; a
    // drawable that fails to decode skips its whole zone without an error.
    mapOf("water" to R.drawable.map_texture_water, "wood" to R.drawable.map_texture_wood,
        "grass" to R.drawable.map_texture_grass).forEach { (zone, drawable) ->
        val bitmap = BitmapFactory.decodeResource(context.resources, drawable) ?: return@forEach
        style.addImage("atlas-$zone", bitmap)
        // This loop walks the snapshot, so the shore fills added above never receive a texture.
        layers.forEachIndexed { index, layer ->
            if (layer !is FillLayer || layer.sourceId != "openmaptiles") return@forEachIndexed
            // Water needs an exact, case-sensitive id, while the other zones match substrings; any
            // zone other than water or wood uses the grass|park pattern.
            val match = when (zone) { "water" -> layer.id == "water"; "wood" -> contains(layer.id, "wood|forest"); else -> contains(layer.id, "grass|park") }
            // The texture id comes from the fill id, not the zone, so a fill matched by two zones
            // keeps only the first texture in map order (water, then wood, then grass).
            val textureId = "atlas-texture-${layer.id}"
            if (!match || style.getLayer(textureId) != null) return@forEachIndexed
            val textureLayer = FillLayer(textureId, layer.sourceId).withSourceLayer(layer.sourceLayer).withProperties(
                fillPattern("atlas-$zone"), fillOpacity(if (dark) 0.38f else 0.65f))
            layer.filter?.let(textureLayer::setFilter)
            // Textures appear from zoom 9 at the earliest, even when the fill starts lower.
            textureLayer.setMinZoom(layer.minZoom.coerceAtLeast(9f)); textureLayer.setMaxZoom(layer.maxZoom)
            // Inserting below the next layer in the snapshot places the texture just above its own
            // fill; when the fill is the last layer, the texture goes on top of the stack.
            layers.getOrNull(index + 1)?.let { style.addLayerBelow(textureLayer, it.id) } ?: style.addLayer(textureLayer)
        }
    }
}
