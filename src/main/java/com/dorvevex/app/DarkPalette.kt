/*
 * Every color uses alpha FF, so all are opaque. info, mapSelection and chart alias primary, and
 * mapHole aliases mapCatch, so those follow any change to their source. textInverse and hero
 * repeat background's value, heroText repeats textPrimary's, and mapOverlay repeats surface's.
 * These are separate literals and do not follow changes to the color they match.
 */
package com.dorvevex.app

import androidx.compose.ui.graphics.Color

/**
 * Colors of the dark theme.
 */
object DarkPalette {
    // Surfaces and text.
    val background = Color(0xFF101114)
    val surface = Color(0xFF1C1D21)
    val surfaceRaised = Color(0xFF27282E)
    val surfaceOverlay = Color(0xFF303138)
    val surfaceSelected = Color(0xFF243854)
    val textPrimary = Color(0xFFF5F5F7)
    val textSecondary = Color(0xFFB6B7C0)
    val textTertiary = Color(0xFFA7A8B2)
    val textInverse = Color(0xFF101114)

    // Borders and actions.
    val borderSubtle = Color(0xFF32333B)
    val borderDefault = Color(0xFF565760)
    val borderStrong = Color(0xFF90919B)
    val primary = Color(0xFF86B9FF)
    val primaryHover = Color(0xFFB3D3FF)
    val primaryActive = Color(0xFF6FA8F5)
    val onPrimary = Color(0xFF0B2546)

    // Semantic status.
    val accent = Color(0xFF72AAFF)
    val success = Color(0xFF87DAB7)
    val warning = Color(0xFFF2CA86)
    val error = Color(0xFFFFA2A8)
    /**
     * This aliases primary, so a change to primary also changes it.
     */
    val info = primary
    val offline = Color(0xFFE7BE84)

    // Map and chart.
    val mapOverlay = Color(0xFF1C1D21)
    val mapSelection = primary
    val mapUser = Color(0xFF1384FF)
    val mapCatch = Color(0xFFB296FF)
    /**
     * This shares mapCatch, so holes and catches are drawn in the same color.
     */
    val mapHole = mapCatch
    val chart = primary
    val hero = Color(0xFF101114)
    val heroText = Color(0xFFF5F5F7)
    val heroMuted = Color(0xFFB9BAC2)
    val mapLand = Color(0xFF172B38)
    val mapWater = Color(0xFF145B78)
    val mapVegetation = Color(0xFF264D42)
    val mapSand = Color(0xFF6C6550)
    val mapBuilding = Color(0xFF344957)
    val mapIndustrial = Color(0xFF3F3C50)
    val mapFill = Color(0xFF203541)
    val mapWaterline = Color(0xFF2984A1)
    val mapArtery = Color(0xFFB49C68)
    val mapBoundary = Color(0xFF748A9D)
    val mapRail = Color(0xFF637581)
    val mapRoad = Color(0xFF4B6677)
    val mapWaterText = Color(0xFF8DD8EF)
    val mapLabel = Color(0xFFD5E4EC)
}
