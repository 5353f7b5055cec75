/*
 * Reads settlements on the IO dispatcher, then assigns the result to Compose state on the caller's
 * context.
 */
package com.dorvevex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSettlements(
    context: Context,
    settlements: MutableState<List<Settlement>>,
) {
    settlements.value = withContext(Dispatchers.IO) { readSettlementsFromAssets(context) }
}
