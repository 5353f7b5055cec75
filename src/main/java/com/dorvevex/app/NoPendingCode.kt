/*
 * Supplies a one-argument function that returns null for every string given.
 */
package com.dorvevex.app

internal object NoPendingCode : Function1<String, Nothing?> {

    override fun invoke(it: String): Nothing? = null
}
