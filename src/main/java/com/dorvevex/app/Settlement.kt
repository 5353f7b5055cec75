/*
 * Names a place by its coordinates, which readSettlements stores in radians.
 */
package com.dorvevex.app

data class Settlement(
    val name: String,
    val latitude: Double,
    val longitude: Double,
)
