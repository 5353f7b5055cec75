/*
 * Maps species ids to bundled fish drawings and draws them, falling back to an icon for unknown
 * ids.
 */
package com.dorvevex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Only ids 1 through 8 have drawings; any other id, such as 9, yields null.
 */
fun fishDrawable(id: Int): Int? = when (id) {
    1 -> R.drawable.fish_pike
    2 -> R.drawable.fish_perch
    3 -> R.drawable.fish_zander
    4 -> R.drawable.fish_bream
    5 -> R.drawable.fish_roach
    6 -> R.drawable.fish_catfish
    7 -> R.drawable.fish_asp
    8 -> R.drawable.fish_burbot
    else -> null
}

@Composable
fun FishArt(speciesId: Int, modifier: Modifier = Modifier.size(76.dp, 40.dp)) {
    // A null lookup skips Image and falls through to the VodoIcon fallback.
    fishDrawable(speciesId)?.let {
        Image(painterResource(it), null, modifier, contentScale = ContentScale.Fit)
    } ?: VodoIcon("fish")
}
