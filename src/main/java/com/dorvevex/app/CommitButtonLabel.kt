package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun RowScope.CommitButtonLabel(pendingCommit: State<String?>) {
    // A non-null pendingCommit switches the label to the retry wording.
    Text(if (pendingCommit.value == null) "Подтвердить импорт" else "Повторить подтверждение")
}
