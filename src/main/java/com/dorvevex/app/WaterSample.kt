/*
 * One position fix within a trip; speed and course may be absent.
 */
package com.dorvevex.app

data class WaterSample(val tripId: String, val sequence: Long, val segment: Int, val lat: Double, val lon: Double, val at: Long, val accuracy: Float, val speed: Float?, val course: Float?)
