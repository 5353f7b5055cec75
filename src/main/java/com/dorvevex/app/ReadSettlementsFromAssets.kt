/*
 * Parses the settlements.tsv asset; any exception while opening or reading it yields an empty
 * list.
 */
package com.dorvevex.app

import android.content.Context

internal suspend fun readSettlementsFromAssets(context: Context): List<Settlement> =
    runCatching { context.assets.open("settlements.tsv").bufferedReader().use { readSettlements(it) } }.getOrDefault(emptyList())
