/*
 * Type sizes as plain Ints. label repeats bodySmall's value and title repeats bodyLarge's, as
 * separate literals.
 */
package com.dorvevex.app

object DesignType {
    const val display = 56
    const val h1 = 32
    const val h2 = 24
    const val h3 = 20
    const val bodyLarge = 18
    const val body = 16
    const val bodySmall = 14
    const val label = 14
    const val caption = 12
    const val metric = 36
    const val title = 18
}
