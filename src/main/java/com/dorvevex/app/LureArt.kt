/*
 * Picks one of nine cells in a 3×3 lure atlas by matching the lure name against keyword patterns,
 * then draws that cell stretched over the canvas.
 */
package com.dorvevex.app

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * The first matching pattern wins; a match on the last pattern maps to cell 2 and no match to cell
 * 8, so "блесна" gives 2.
 */
internal fun lureArtIndex(name: String) = listOf(
    "воблер|wobbl|crank|minnow|поппер", "твистер|twister", "колеб|spoon",
    "вертуш|вращ|spinner", "мормыш|mormy", "силикон|джиг|shad|виброхвост",
    "черв|опарыш|мотыл|worm", "балансир|balance", "блесн",
).mapIndexed { i, re -> i to Regex(re, RegexOption.IGNORE_CASE).containsMatchIn(name) }.firstOrNull { it.second }?.first?.let { if (it == 8) 2 else it } ?: 8

@Composable
internal fun LureArt(name: String, modifier: Modifier = Modifier) {
    val atlas = ImageBitmap.imageResource(R.drawable.lure_atlas)
    val index = lureArtIndex(name)
    Canvas(modifier) {
        val cellWidth = atlas.width / 3; val cellHeight = atlas.height / 3
        // Index 5 reads column 2, row 1; integer division ignores atlas pixels beyond three whole
        // cells.
        drawImage(atlas, srcOffset = IntOffset((index % 3) * cellWidth, (index / 3) * cellHeight), srcSize = IntSize(cellWidth, cellHeight), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
    }
}
