/*
 * Corner radii as plain Ints. input repeats control's value and large repeats modal's.
 */
package com.dorvevex.app

object DesignRadius {
    const val control = 14
    const val compact = 16
    const val input = 14
    const val panel = 24
    const val sheet = 32
    const val modal = 28
    const val large = 28
    const val pill = 999
}
