/*
 * Shows a count badge in the caller's box only when unread is positive, so zero or negative counts
 * show nothing.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class BadgedBoxContent(private val unread: Int) {

    @Composable
    fun BoxScope.Content() {
        if (unread > 0) {
            // The label is capped at 99, so 150 shows "99+" and 42 shows "42".
            Badge { Text(if (unread > 99) "99+" else "$unread") }
        }
    }
}

/** The bell badge of the account screens. */
@Composable
internal fun BoxScope.AccountBadgeCount(unread: Int) = with(BadgedBoxContent(unread)) { Content() }
