/*
 * Shows an icon button in the caller's box. A tap sets the caller's shared flag to true, and that
 * flag is how the notification inbox is asked to open.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

private class NotificationsButtonContent(
    private val notificationsOpen: MutableState<Boolean>,
) {
    @Composable
    fun BoxScope.Content() {
        IconButton(
            onClick = { notificationsOpen.value = true },
            modifier = Modifier.semantics { contentDescription = "Уведомления" },
        ) {
            NotificationsIcon()
        }
    }
}

/** The bell of the account screens; a tap opens the notification inbox. */
@Composable
internal fun BoxScope.AccountBadgeIcon(notificationsOpen: MutableState<Boolean>) = with(NotificationsButtonContent(notificationsOpen)) { Content() }
