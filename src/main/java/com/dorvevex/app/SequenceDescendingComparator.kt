/*
 * Orders water samples by sequence, highest first, by swapping the compared arguments.
 */
package com.dorvevex.app

internal class SequenceDescendingComparator : Comparator<WaterSample> {
    override fun compare(o1: WaterSample, o2: WaterSample): Int = compareValues(o2.sequence, o1.sequence)
}
