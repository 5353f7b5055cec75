/*
 * Shows a goal's "name" field as text in a row, and optString does not throw when that key is
 * missing.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class GoalNameLabel(private val goal: JSONObject) {
    @Composable
    fun RowScope.Content() {
        Text(goal.optString("name"))
    }
}
