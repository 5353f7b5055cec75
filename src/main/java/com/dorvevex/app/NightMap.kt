/*
 * Recolors an already loaded MapLibre style for dark display, walking every layer once and
 * overwriting its main colour with a DarkPalette value. Background, fill, line and symbol layers
 * are recoloured, and any other layer type is left as it is. Fill, line and text colours are
 * picked by regex matches against the lowercased layer id, so the result depends on how the style
 * names its layers.
 */
package com.dorvevex.app

import androidx.compose.ui.graphics.toArgb
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer

fun applyNightMap(style: Style) {
    style.layers.forEach { layer ->
        val id = layer.id.lowercase()
        // Within each type only the first matching branch applies, so a fill with id "water_park"
        // gets the water colour and "building_industrial" gets the building colour; an id matching
        // nothing falls to the generic fill or road colour.
        when (layer) {
            is BackgroundLayer -> layer.setProperties(PropertyFactory.backgroundColor(DarkPalette.mapLand.toArgb()))
            is FillLayer -> layer.setProperties(
                PropertyFactory.fillColor(
                    when {
                        id.containsPattern("water") -> DarkPalette.mapWater.toArgb()
                        id.containsPattern("park|wood|forest|grass") -> DarkPalette.mapVegetation.toArgb()
                        id.containsPattern("sand|beach") -> DarkPalette.mapSand.toArgb()
                        id.containsPattern("building") -> DarkPalette.mapBuilding.toArgb()
                        id.containsPattern("industrial") -> DarkPalette.mapIndustrial.toArgb()
                        else -> DarkPalette.mapFill.toArgb()
                    },
                ),
            )
            is LineLayer -> layer.setProperties(
                PropertyFactory.lineColor(
                    when {
                        id.containsPattern("water") -> DarkPalette.mapWaterline.toArgb()
                        id.containsPattern("motorway|trunk") -> DarkPalette.mapArtery.toArgb()
                        id.containsPattern("boundary") -> DarkPalette.mapBoundary.toArgb()
                        id.containsPattern("rail") -> DarkPalette.mapRail.toArgb()
                        else -> DarkPalette.mapRoad.toArgb()
                    },
                ),
            )
            is SymbolLayer -> layer.setProperties(
                PropertyFactory.textColor((if (id.containsPattern("water")) DarkPalette.mapWaterText else DarkPalette.mapLabel).toArgb()),
                PropertyFactory.textHaloColor(DarkPalette.mapLand.toArgb()),
            )
        }
    }
}

/**
 * Compiles the pattern anew on every call and looks for a match anywhere in the string, so "|"
 * acts as alternation and a word inside a longer id still counts.
 */
private fun String.containsPattern(pattern: String): Boolean = Regex(pattern).containsMatchIn(this)
