/*
 * Maps numeric catch ids to marker drawables and marker colors.
 */
package com.dorvevex.app

/**
 * Ids 1 to 8 get their own drawables, and any other id, including 0 or a negative one, gets the
 * unknown drawable.
 */
fun catchMarkerDrawable(id: Int): Int = when (id) {
    1 -> R.drawable.catch_pike
    2 -> R.drawable.catch_perch
    3 -> R.drawable.catch_zander
    4 -> R.drawable.catch_bream
    5 -> R.drawable.catch_roach
    6 -> R.drawable.catch_catfish
    7 -> R.drawable.catch_asp
    8 -> R.drawable.catch_burbot
    else -> R.drawable.catch_unknown
}

private val catchMarkerColors = intArrayOf(
    0xFF43718D.toInt(), 0xFF329D45.toInt(), 0xFFE78B24.toInt(),
    0xFF178DD6.toInt(), 0xFF7B8791.toInt(), 0xFFC75266.toInt(),
    0xFFAD7659.toInt(), 0xFF9261C7.toInt(), 0xFFC09B31.toInt()
)

/**
 * Ids 0 to 8 index the nine colors directly, and any other id falls back to the first color, the
 * same one id 0 uses.
 */
fun catchMarkerColor(id: Int): Int =
    catchMarkerColors.getOrElse(id) { catchMarkerColors[0] }
