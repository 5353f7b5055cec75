/*
 * Holds the light theme's colours as fixed Compose values, grouped into surfaces, text, borders,
 * brand states, statuses, map markers, the hero block and map base layers; nothing is computed.
 */
package com.dorvevex.app

import androidx.compose.ui.graphics.Color

/** Явные токены светлой темы. */
object LightPalette {
    val background = Color(0xFFF5F5F7)
    val surface = Color(0xFFFFFFFF)
    /**
     * surfaceRaised and surfaceOverlay repeat surface's value, so changing one leaves the others
     * as they are.
     */
    val surfaceRaised = Color(0xFFFFFFFF)
    val surfaceOverlay = Color(0xFFFFFFFF)
    val surfaceSelected = Color(0xFFEAF1FC)
    val textPrimary = Color(0xFF1D1D1F)
    val textSecondary = Color(0xFF575860)
    val textTertiary = Color(0xFF65666E)
    val textInverse = Color.White
    val borderSubtle = Color(0xFFE5E5EA)
    val borderDefault = Color(0xFFC8C8D0)
    val borderStrong = Color(0xFF85858F)
    /**
     * primary, info and mapSelection share this value and must each be edited to stay matched.
     */
    val primary = Color(0xFF0066CC)
    val primaryHover = Color(0xFF0057AD)
    val primaryActive = Color(0xFF00488F)
    val onPrimary = Color.White
    val accent = Color(0xFF72AAFF)
    val success = Color(0xFF18664F)
    val warning = Color(0xFF865207)
    val error = Color(0xFFB02B35)
    val info = Color(0xFF0066CC)
    val offline = Color(0xFF80541B)
    val mapOverlay = Color.White
    val mapSelection = Color(0xFF0066CC)
    val mapUser = Color(0xFF1384FF)
    /**
     * mapCatch and mapHole share one value, so they look identical until one is changed.
     */
    val mapCatch = Color(0xFF8050DB)
    val mapHole = Color(0xFF8050DB)
    val chart = Color(0xFF0066CC)
    val hero = Color(0xFF101114)
    val heroText = Color(0xFFF5F5F7)
    val heroMuted = Color(0xFFB9BAC2)
    val mapLand = Color(0xFFF2F4EF)
    val mapWater = Color(0xFF9CC3FC)
    val mapVegetation = Color(0xFFCCE6B8)
    val mapSand = Color(0xFFECE5CA)
    val mapBuilding = Color(0xFFDCE0DD)
    val mapIndustrial = Color(0xFFE4DFEB)
    val mapFill = Color(0xFFEEF1E8)
    val mapWaterline = Color(0xFF6099DC)
    val mapArtery = Color(0xFFEDC477)
    val mapBoundary = Color(0xFFA6A3B0)
    val mapRail = Color(0xFF9AA5AE)
    val mapRoad = Color.White
    val mapWaterText = Color(0xFF3A72B4)
    val mapLabel = Color(0xFF405269)
}
