/*
 * Renders the commit button text: one label while pendingCommit is null, a retry label otherwise.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CommitButtonLabel(pendingCommit: String?) {
    Text(if (pendingCommit == null) "Подтвердить импорт" else "Повторить подтверждение")
}
