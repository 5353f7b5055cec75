package com.dorvevex.app

import kotlin.math.roundToInt

/**
 * Inch labels are paired with millimetres at 25.4 per inch, rounded. For example, 2 gives 50.8 and
 * then 51, and 6.8 gives 172.72 and then 173.
 */
val commonLureSizes = listOf(
    LureSize("2", 51), LureSize("2.5", 64), LureSize("3", 76), LureSize("3.5", 89),
    LureSize("4", 102), LureSize("4.5", 114), LureSize("5", 127), LureSize("5.5", 140),
    LureSize("6", 152), LureSize("6.5", 165), LureSize("6.8", 173), LureSize("7", 178),
    LureSize("7.5", 190), LureSize("7.8", 198), LureSize("8", 203), LureSize("8.5", 216),
    LureSize("9", 229), LureSize("9.5", 241), LureSize("10", 254), LureSize("10.5", 267),
    LureSize("11", 279), LureSize("11.5", 292), LureSize("12", 305), LureSize("12.5", 318),
    LureSize("13", 330), LureSize("13.5", 343), LureSize("14", 356), LureSize("14.5", 368),
    LureSize("15", 381),
)

/**
 * A comma decimal is accepted, so "1,5" kg becomes 1500 g. Non-numeric text throws
 * NumberFormatException. Zero passes only when allowZero is true. A positive value that rounds to 0,
 * such as 0.0004 kg, is rejected.
 */
private fun scaled(raw: String, multiplier: Double, allowZero: Boolean = false): Int {
    val value = raw.replace(',', '.').toDouble()
    val result = value * multiplier
    require(
        value.isFinite() && value >= 0 && (allowZero || value > 0) && result <= Int.MAX_VALUE
    ) { "Проверьте значение" }
    return result.roundToInt().also { require(allowZero || it > 0) { "Слишком маленькое значение" } }
}

fun kilogramsToGrams(raw: String) = scaled(raw, 1_000.0)

fun centimetresToMillimetres(raw: String) = scaled(raw, 10.0)

fun metresToCentimetres(raw: String) = scaled(raw, 100.0, allowZero = true)
