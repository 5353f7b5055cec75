/*
 * One position fix: coordinates, millisecond time, accuracy, optional speed, course.
 */
package com.dorvevex.app

data class WaterFix(val lat: Double, val lon: Double, val at: Long, val accuracy: Float, val speed: Float? = null, val course: Float? = null)
